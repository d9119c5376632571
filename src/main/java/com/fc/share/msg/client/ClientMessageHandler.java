/*
 * Serves as the client side's message hub. Outgoing requests are wrapped in a JSON object under
 * "body", encoded by PacketEncoder with a numeric type, and written through the ClientSocket
 * singleton on a fresh thread. Incoming results posted by send are handled on the Handler's
 * thread, where peer join (1050) and leave (1051) events update AppState.clientInfoList before
 * every result is passed to ConnectManager with source 1. getInstance must run before send has any
 * effect, since the static handler is created by the constructor.
 */
package com.fc.share.msg.client;

import android.os.Handler;
import android.os.Message;

import com.fc.share.net.protocol.ConnectManager;
import com.fc.share.net.protocol.JsonUtils;
import com.fc.share.net.protocol.PacketEncoder;
import com.fc.share.net.protocol.Result;
import com.fc.share.data.AppState;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientMessageHandler implements Handler.Callback {

    private static ClientMessageHandler instance;
    private static Handler handler;

    private ClientMessageHandler() {
        // new Handler(this) binds to the current thread's Looper, so getInstance must first be
        // called on a thread that has one; handleMessage then runs on that thread.
        handler = new Handler(this);
    }

    public static ClientMessageHandler getInstance() {
        if (instance == null) {
            instance = new ClientMessageHandler();
        }
        return instance;
    }

    /**
     * Callable from any thread, such as the socket reader or the heartbeat thread, and does
     * nothing until the handler exists; count carries the status the caller chose (1, 0 or -1 in
     * ClientSocket).
     */
    public static void send(int type, int count, Object obj) {
        if (handler != null) {
            Result result = new Result();
            result.count = count;
            result.type = type;
            result.value = obj;

            Message msg = Message.obtain(handler, 0, result);
            handler.sendMessage(msg);
        }
    }

    private void sendRequest(final int type, final JSONObject body) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                JSONObject sendObj = new JSONObject();

                try {
                    // A null body is sent as an empty string, so heartbeat and exit packets still
                    // carry a "body" key.
                    sendObj.put("body", body == null ? "" : body);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                String dataStr = sendObj.toString();

                Logger.logError("MsgClient", "sendReq " + type + " dataStr===" + dataStr);
                byte[] sendBuf = PacketEncoder.buildPacket(type, dataStr);
                ClientSocket.getInstance().send(type, sendBuf);
            }
        };
        thread.start();
    }

    /**
     * Opens the connection to ip on a background thread because connect blocks; the outcome
     * arrives later as a type 998 result with count 1 or 0.
     */
    public void sendText(final String ip) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                ClientSocket.getInstance().connect(ip);
            }
        };

        thread.start();
    }

    public void sendJoin(final JSONObject body) {
        sendRequest(1000, body);
    }

    public void sendExit() {
        sendRequest(1001, null);
    }

    public void sendInfoUpdate(final JSONObject body) {
        sendRequest(1003, body);
    }

    public void sendHeartbeat() {
        sendRequest(1002, null);
    }

    public void sendData(final JSONObject body) {
        sendRequest(1005, body);
    }

    public void closeConnection() {
        ClientSocket.getInstance().close();
    }

    public void sendReply(final JSONObject body) {
        sendRequest(1006, body);
    }

    public void sendStatus(final JSONObject body) {
        sendRequest(1004, body);
    }

    public void sendFileList(final JSONObject body) {
        sendRequest(1011, body);
    }

    @Override
    public boolean handleMessage(Message msg) {

        Result result = (Result) msg.obj;
        if (result.type == 1050) {
            synchronized (AppState.clientInfoList) {
                ModelClientInfo modelClientInfo = JsonUtils.fromJson((JSONObject) result.value, ModelClientInfo.class);
                AppState.clientInfoList.add(modelClientInfo);
            }
        } else if (result.type == 1051) {
            synchronized (AppState.clientInfoList) {
                JSONObject body = (JSONObject) result.value;
                String clientId = body.optString("clientId", "");

                int size = AppState.clientInfoList.size();
                for (int i = 0; i < size; i++) {
                    // The list is scanned by index, and the loop breaks right after removing, so
                    // the shifted indices are never read.
                    if (AppState.clientInfoList.get(i).clientId.
                            equals(clientId)) {
                        AppState.clientInfoList.remove(i);
                        break;

                    }
                }
            }
        }
        ConnectManager.getInstance().dispatch(1, (Result) msg.obj);
        return false;
    }
}
