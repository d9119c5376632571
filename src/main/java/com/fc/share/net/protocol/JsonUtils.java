/*
 * Maps an org.json object to a class by reparsing its string with Gson; any parse error is printed
 * and null returned.
 */
package com.fc.share.net.protocol;

import com.google.gson.Gson;

import org.json.JSONObject;

public class JsonUtils {

    public static <T> T fromJson(JSONObject json, Class<T> classOfT) {
        Gson gson = new Gson();
        T t = null;
        try {
            t = gson.fromJson(json.toString(), classOfT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return t;
    }
}
