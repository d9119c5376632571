/*
 * Plain holder for a count, a type value and any value object.
 */
package com.fc.share.net.protocol;

public class Result {
    public int count;
    public int type;
    public Object value;
}
