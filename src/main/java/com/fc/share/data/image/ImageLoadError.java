package com.fc.share.data.image;

/**
 * Why a load failed, with the throwable behind it when there was one.
 */
public class ImageLoadError {

    public enum ErrorType {
        IO_ERROR,

        DECODING_ERROR,

        NETWORK_DENIED,

        OUT_OF_MEMORY,

        UNKNOWN
    }

    public final ErrorType type;
    public final Throwable cause;

    public ImageLoadError(ErrorType type, Throwable cause) {
        this.type = type;
        this.cause = cause;
    }
}
