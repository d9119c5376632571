/*
 * A named file entry with size and URL that also carries StatusObj transfer state.
 */
package com.fc.share.data.model;

public class ModelTest extends StatusObj {
    public String name;
    public int size;
    public String url;
}
