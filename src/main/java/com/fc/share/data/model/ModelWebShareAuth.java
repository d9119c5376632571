/*
 * Holds an auth response: a status code, a session id and the OS name.
 */
package com.fc.share.data.model;

public class ModelWebShareAuth {
    public int status;
    public String sid;
    public String os;
}
