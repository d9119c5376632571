/*
 * Declares a type constructed from an integer code and a message string.
 */
package com.fc.share.fileinfo;

public class CodeMessage {
    public CodeMessage(int code, String msg) {
    }
}
