/*
 * Sends one form-encoded POST on a worker thread and reports the outcome through a RequestCallback
 * posted to a Handler. buildRequestData makes the body by turning a map into JSON, encrypting it
 * and prefixing "requestData=". run sends that body and reads the whole reply. It then either
 * forwards the raw text or passes it to handleResponse, whose "flag" field chooses success or an
 * error code. Afterwards run tells TaskScheduler the task is over and removes itself from its
 * RequestHolder, which lets the next queued request start.
 */
package com.app.http;

import android.os.Handler;
import android.text.TextUtils;

import com.fc.share.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest2 implements Runnable {
    private HttpURLConnection connection;
    private Handler handler;
    private String data;
    private int retryCount;
    public String url;
    private RequestHolder listener;
    private RequestCallback callback;
    /**
     * Set only when the reply is not valid JSON, so an onError callback can read the raw text
     * through the request it receives.
     */
    public String result;

    public HttpRequest2(Handler handler, RequestHolder listener, String url, String data, RequestCallback callback) {
        this.handler = handler;
        this.url = url;
        this.data = data;
        this.callback = callback;
        this.listener = listener;
    }


    /**
     * get sign
     *
     * @return string
     */
    public static String buildRequestData(Map<?, ?> map, String otherParam) {
        // On any failure the result stays empty, and run then reports error 54 without sending
        // anything.
        String buffer = "";
        try {
            if (map == null) {
                // A null map becomes an empty JSON object, "{}".
                map = new HashMap<String, Object>();
            }
            String sendData = new JSONObject(map).toString();
            Logger.logError("HttpRequest", "sendData==" + sendData);
            AesEncryptor aesEncryptor = new AesEncryptor();
            String newString = aesEncryptor.encrypt(sendData);
            buffer = "requestData=" + newString;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return buffer;
    }


    private void dispatchError(final int errorCode, final String msg, final HttpRequest2 request) {
        // Posting runs the callback on the Handler's thread rather than the worker thread. A null
        // callback drops the result.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(errorCode, msg, request);
                }
            }
        });
    }

    private void dispatchSuccess(final Object entry) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(entry);
                }
            }
        });
    }

    private void initSsl(HttpsURLConnection connection) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // null trust managers: the platform's default certificate checks apply
            sslContext.init(null, null, new SecureRandom());
            // This replaces the default factory for HttpsURLConnection objects created afterwards,
            // across the whole process. Exceptions are printed and ignored.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleResponse(String resultVal) {
        Logger.logError("HttpRequest", "http api==" + url);
        Logger.logError("HttpRequest", "http result==" + resultVal);
        try {
            JSONObject object = new JSONObject(resultVal);
            // A missing or non-numeric flag yields -1 and falls through to error 54.
            int flag = object.optInt("flag", -1);
            if (flag == 1) {// success
                dispatchSuccess(object.opt("body"));
            } else if (flag == 2) {// exception
                JSONObject msgObj = object.optJSONObject("message");
                if (msgObj != null) {
                    String code = msgObj.optString("code");
                    String msg = msgObj.optString("content");
                    // The first character of the code is dropped before parsing, so "X1001" gives
                    // 1001. An empty or non-numeric remainder throws an exception that is not a
                    // JSONException, so run's catch reports it as error 51.
                    dispatchError(Integer.valueOf(code.substring(1)), msg, HttpRequest2.this);
                } else {
                    dispatchError(2, "请求失败，稍后重试", HttpRequest2.this);
                }
            } else {
                dispatchError(54, "数据错误，稍后重试", HttpRequest2.this);
            }
        } catch (JSONException ex) {
            result = resultVal;
            dispatchError(53, "数据解析失败，稍后重试", HttpRequest2.this);
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Counts how many times run has been entered.
        retryCount++;
        String postBody = data == null ? "" : data;
        // An empty body fails with error 54 before any network work.
        if (TextUtils.isEmpty(postBody)) {
            dispatchError(54, "数据请求失败，请稍后重试", HttpRequest2.this);
            return;
        }
        InputStream inputStream = null;
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        String str = "";
        try {
            // the API base address is a setting (system property fc.api.base), e.g. the stand-in server
            String base = System.getProperty("fc.api.base");
            URL urls = new URL(base == null ? url : url.replaceFirst("^https?://[^/]+", base));
            connection = (HttpURLConnection) urls.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply is not 200 and is reported as error 51.
            connection.setInstanceFollowRedirects(false);
            byte[] postData = postBody.getBytes();
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length counts encoded bytes, not characters. getBytes uses the platform
            // default charset.
            connection.setRequestProperty("Content-Length", postData.length + "");
            dataOutputStream = new DataOutputStream(connection.getOutputStream());
            dataOutputStream.write(postData);
            // This call sends the request and waits for the reply. Connect and read timeouts of 5
            // s and 10 s surface as exceptions, which become error 51.
            int resultCode = connection.getResponseCode();
            Logger.logError("HttpRequest", "http api:" + url + ",resultCode==" + resultCode);
            if (resultCode == 200) {
                if (connection instanceof HttpsURLConnection) {
                    HttpsURLConnection https = (HttpsURLConnection) connection;
                    initSsl(https);
                }
                inputStream = connection.getInputStream();
                byteArrayOutputStream = new ByteArrayOutputStream();
                int len = 0;
                byte[] buf = new byte[1024];
                // Copies the reply in 1024-byte chunks until read returns -1, so a reply of any
                // length is fully buffered.
                while ((len = inputStream.read(buf)) != -1) {
                    byteArrayOutputStream.write(buf, 0, len);
                }
                byte[] data = byteArrayOutputStream.toByteArray();
                str = new String(data, "UTF-8");
                Logger.logError("HttpRequest", "http result==" + str);

                // For this one endpoint the raw reply text is the success entry and the flag
                // envelope is not checked, so the callback receives a String.
                if ("https://api.share.example/birds/getConfig".equals(url)) {
                    dispatchSuccess(str);
                } else {
                    handleResponse(str);
                }

            } else {
                dispatchError(51, "网络异常，稍后重试", HttpRequest2.this);
            }

        } catch (Exception ex) {
            dispatchError(51, "网络异常，稍后重试", HttpRequest2.this);
            ex.printStackTrace();
        } finally {
            // Each close sits in its own try, so one failing close does not skip the others or the
            // disconnect.
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.flush();
                    dataOutputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (connection != null) {
                connection.disconnect();
            }

        }

        // Reached after the try block whether it succeeded or failed. It frees the scheduler slot
        // so the next pending request starts.
        TaskScheduler.getInstance().onTaskFinished(this);
        if (listener != null) {
            listener.removeRequest(this);
        }
    }

    @Override
    public String toString() {
        // This string is the duplicate key TaskScheduler compares. It equals enqueue's url + data
        // key, and empty data gives just the url in both.
        return !TextUtils.isEmpty(data) ? url + data : url;
    }
}
