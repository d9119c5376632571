/*
 * Two scale modes that an image target can request; the enum has no behaviour.
 */
package com.fc.share.data.image;

public enum ScaleType {
    FIT_INSIDE,

    CROP
}
