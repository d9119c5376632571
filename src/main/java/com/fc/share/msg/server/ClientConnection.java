/*
 * Serves one accepted socket on the message server. run() reads framed packets, each made of four
 * magic bytes, a two-byte request code, a four-byte big-endian length and then a UTF-8 JSON
 * payload. handleRequest() acts on each packet by its request code, mostly handing the JSON body
 * to ServerManager for local delivery or for forwarding to other clients. Replies built by
 * sendResponse() are queued on a per-connection executor and written by the synchronized
 * sendBytes(). close() clears running and nulls the streams and socket, which makes the next
 * readFully() return 0 so the read loop ends, while messages with a body refresh lastVisitTime for
 * isTimedOut().
 */
package com.fc.share.msg.server;

import android.text.TextUtils;

import com.fc.share.data.AppState;
import com.fc.share.data.pool.queue.TaskQueue;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.data.model.ModelClientSendFile;
import com.fc.share.data.model.ModelServerSendFile;
import com.fc.share.fileinfo.CodeMessage;
import com.fc.share.net.protocol.ByteUtils;
import com.fc.share.net.protocol.JsonUtils;
import com.fc.share.net.protocol.PacketEncoder;
import com.fc.share.util.Logger;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientConnection implements Runnable {
    /**
     * Set only after a request 1000 whose body has a non-empty clientId; while it is null, a read
     * failure closes the socket directly instead of going through ServerManager.disconnectClient.
     */
    public ModelClientInfo clientInfo;
    private Socket socket;
    private String clientIp;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;
    /**
     * Milliseconds of the last message carrying a "body" key; it stays 0 until the first such
     * message, so isTimedOut() reports true before then.
     */
    private long lastVisitTime;
    private ThreadPoolExecutor executor;
    /**
     * Loop flag for run(); close() clears it, and run() checks it after a failed read so that a
     * close made from another thread does not trigger a second disconnect.
     */
    private boolean running;

    public ClientConnection(final Socket mSocket) {
        this.socket = mSocket;
        try {
            running = true;
            clientIp = this.socket.getInetAddress().getHostAddress();
            // 从Socket获取输入输出流
            outputStream = new DataOutputStream(socket.getOutputStream());
            inputStream = new DataInputStream(socket.getInputStream());
            // Core size 0 and maximum 1 allow at most one worker thread for outgoing responses; a
            // rejected task runs on the submitting thread under CallerRunsPolicy.
            executor = new ThreadPoolExecutor(0, 1, 0,
                    TimeUnit.MILLISECONDS, new TaskQueue(),
                    new ThreadPoolExecutor.CallerRunsPolicy());
        } catch (IOException ex) {
            ex.printStackTrace();
            close();
        }
    }


    /**
     * Blocks until size bytes are in buffer or the stream ends, and returns the count read. That
     * count is 0 when the stream is already closed, on any IOException, or at end of stream before
     * the first byte, and callers treat 0 as a lost connection.
     */
    private int readFully(byte[] buffer, int size) {
        int pos = 0;
        while (pos < size) {
            try {
                DataInputStream in = inputStream;
                // The field is copied to a local because close() may null it from another thread;
                // once that happens this returns 0.
                if (in == null) {
                    return 0;
                }
                int read = in.read(buffer, pos, size - pos);
                if (read == -1) {
                    return pos;
                }
                pos += read;
            } catch (IOException e) {
                return 0;
            }
        }
        return pos;
    }

    /**
     * Reads a size-byte payload in pieces of at most 8192 bytes; for example, size 20000 reads
     * 8192, 8192 and then 3616. If any piece comes back empty the whole result is an empty array,
     * which run() treats as a disconnect; a short piece ends the loop and returns the bytes
     * gathered so far.
     */
    private byte[] readPayload(int size) {
        byte[] chunk = new byte[Math.min(size, 8192)];
        ByteArrayOutputStream payload = new ByteArrayOutputStream(chunk.length);
        int remaining = size;
        while (remaining > 0) {
            int wanted = Math.min(chunk.length, remaining);
            int read = readFully(chunk, wanted);
            if (read == 0) {
                return new byte[0];
            }
            payload.write(chunk, 0, read);
            remaining -= read;
            if (read < wanted) {
                break;
            }
        }
        return payload.toByteArray();
    }

    /**
     * Every message needs a "body" key. Heartbeat 1002 and disconnect 1001 only need the key to
     * exist, while all other codes need body to be a JSON object. Any path that does not return
     * early, such as invalid JSON, a missing body or a non-object body, ends in the error report
     * with flag 0.
     */
    private void handleRequest(int requestCode, byte[] data) {
        String jsonStr = "";
        try {
            jsonStr = new String(data, "UTF-8");
            Logger.logDebug("MsgServerSocket", "recv data-->client：" + clientIp + "，requestCode：" + requestCode + "，data：" + jsonStr);
        } catch (UnsupportedEncodingException ex) {
            Logger.logError("MsgServerSocket", "recv data-->client：" + clientIp + "，requestCode：" + requestCode + "，can not to ust utf-8 to Converts the byte array to a string");
            ex.printStackTrace();
        }
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject resultJson = new JSONObject(jsonStr);
                if (resultJson.has("body")) {
                    // Only messages that carry a body refresh the timeout clock.
                    updateVisitTime();
                    if (requestCode == 1002) {//心跳包
                        // The heartbeat reply goes back on this socket with flag 1 and an empty
                        // string as body.
                        sendResponse(requestCode, 1, null, false);
                        return;
                    } else if (requestCode == 1001) {//客户端主动断开链接
                        ServerManager.getInstance().disconnectClient(this);
                        return;
                    }
                    JSONObject body = resultJson.optJSONObject("body");
                    if (body != null) {
                        if (requestCode == 1000) {//连接
                            Logger.logError("tag", "收到数据：" + body.toString());
                            ModelClientInfo apClient = JsonUtils.fromJson(body, ModelClientInfo.class);
                            if (!TextUtils.isEmpty(apClient.clientId)) {
                                clientInfo = apClient;
                                clientInfo.ip = socket.getInetAddress().getHostAddress();//ip取自客户端的连接
                            }
                            // The connection itself is passed on with flag 1, even when clientId
                            // was empty and clientInfo stayed unset.
                            ServerManager.send(requestCode, 1, this);
                        } else if (requestCode == 1003) {//客户端发送文件数据
                            ModelClientSendFile clientData = JsonUtils.fromJson(body, ModelClientSendFile.class);
                            if (clientData != null) {
                                sendResponse(requestCode, 1, null, false);//直接确认收到，再转发
                                // The forwarded copy keeps data, senderId and taskId from the
                                // body, but takes senderIp from this connection.
                                ModelServerSendFile serverData = new ModelServerSendFile();
                                serverData.data = clientData.data;
                                serverData.senderId = clientData.senderId;
                                serverData.taskId = clientData.taskId;
                                serverData.senderIp = clientIp;
                                // This device's own id is removed before forwarding, so the
                                // remaining ids name only other clients. For example, the list
                                // [local, b, c] delivers locally and then forwards to b and c.
                                if (clientData.recIdList.contains(AppState.clientInfo.clientId)) {
                                    //自己在接收列表中
                                    clientData.recIdList.remove(AppState.clientInfo.clientId);
                                    ServerManager.send(requestCode, 1, serverData);
                                }
                                if (clientData.recIdList.size() > 0) {//转发给其余接收者
                                    JSONObject broadcastJson = null;
                                    try {
                                        broadcastJson = new JSONObject(new Gson().toJson(serverData));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    ServerManager.getInstance().sendToClients(clientData.recIdList, broadcastJson);
                                }
                            }
                        } else if (requestCode == 1005) {
                            String requesClientId = body.optString("requesClientId", "");
                            // The requesting client is left out of the forward, and the same body
                            // is also delivered locally.
                            ServerManager.getInstance().broadcastExcept(requesClientId, body);
                            ServerManager.send(requestCode, 1, body);//本地广播
                        } else if (requestCode == 1006) {//单发给目标客户端
                            String targetClientId = body.optString("targetClientId", "");
                            // A body whose target matches this device's clientId is delivered
                            // locally; any other id, including the empty default, goes to
                            // forwardToClient.
                            if (!targetClientId.equals(AppState.clientInfo.clientId)) {
                                ServerManager.getInstance().forwardToClient(targetClientId, body);
                            } else {
                                ServerManager.send(requestCode, 1, body);//目标是自己
                            }
                        } else if (requestCode == 1011) {
                            String senderId = body.optString("senderId", "");
                            ServerManager.getInstance().sendFileListTo(senderId, body);
                        } else {
                            // Any other request code is delivered locally with flag 1 and is not
                            // forwarded.
                            ServerManager.send(requestCode, 1, body);
                        }
                        return;
                    }
                } else {
                    Logger.logError("MsgServerSocket", "client：" + clientIp + "，requestCode：" + requestCode + ",data param error");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //error 返回码 0 错误 1 解析数据失败
        ServerManager.send(requestCode, 0, new CodeMessage(1, "数据解析失败"));
    }

    /**
     * Synchronized so that packets from the executor and from any other caller are written whole,
     * one after another. Write errors are only printed, and with disconnect true the connection is
     * closed even if the write failed.
     */
    private synchronized void sendBytes(int requestCode, byte[] bytes, boolean disconnect) {
        try {
            if (outputStream != null) {
                outputStream.write(bytes, 0, bytes.length);
                outputStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (disconnect) {
            close();
        }
    }

    /**
     * Precondition: buffer holds at least four bytes; run() checks len >= 4 before calling this.
     */
    private boolean checkMagic(byte[] buffer) {
        if (buffer[0] != 'F')
            return false;
        if (buffer[1] != 'C')
            return false;
        if (buffer[2] != 'K')
            return false;
        if (buffer[3] != 'C')
            return false;

        return true;
    }

    /**
     * Each resource is copied to a local and its field nulled before closing, so a repeated call
     * skips parts already closed and concurrent readers see null. ServerManager.removePending is
     * still called on every call.
     */
    public void close() {
        if (clientInfo != null) {
            Logger.logError("MsgServerSocket", "closeSocket()---->" + clientInfo.nick);
        } else {
            Logger.logError("MsgServerSocket", "closeSocket()---->");
        }
        ServerManager.getInstance().removePending(this);
        running = false;
        DataOutputStream out = outputStream;
        outputStream = null;
        if (out != null) {
            try {
                out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        DataInputStream in = inputStream;
        inputStream = null;
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds {"flag": result, "body": data}, with an empty string when data is null, and queues
     * the encoded packet on the executor so the caller does not wait on the socket. With
     * disconnect true, the connection closes after the packet is written.
     */
    public void sendResponse(final int requestCode, final int result, final JSONObject data, final boolean disconnect) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                JSONObject resultJson = new JSONObject();
                try {
                    resultJson.put("flag", result);
                    resultJson.put("body", data == null ? "" : data);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                String jsonStr = resultJson.toString();
                byte[] bytes = PacketEncoder.buildPacket(requestCode, jsonStr);
                sendBytes(requestCode, bytes, disconnect);
                Logger.logDebug("MsgServerSocket", "requestCode：" + requestCode + "，jsonStr:" + jsonStr);
            }
        });
    }

    public void updateVisitTime() {
        lastVisitTime = System.currentTimeMillis();
    }

    /**
     * True when more than 6000 ms have passed since the last message with a body; for example, a
     * last visit 7 s ago gives 7000 > 6000. clientInfo must be set before calling, because the log
     * line reads its nick.
     */
    public boolean isTimedOut() {
        Logger.logError("MsgServerSocket", "client：" + clientIp + "，nick：" + clientInfo.nick + " " + (System.currentTimeMillis() - lastVisitTime) / 1000 + " s not visit");
        return System.currentTimeMillis() - lastVisitTime > 6000;
    }

    @Override
    public void run() {
        // One packet per pass: a 10-byte header, then the payload it announces.
        while (running) {
            byte[] header = new byte[10];
            int len = readFully(header, header.length);
            // 0 means the stream closed or failed. A registered client goes through ServerManager,
            // while an unregistered one is closed at once. If running is already false, close()
            // came first and the loop simply ends.
            if (len == 0 && running) {
                //主动关闭后不在执行该处逻辑
                if (clientInfo != null) {
                    ServerManager.getInstance().disconnectClient(this);
                } else {//还没有连接上，立刻删除
                    close();
                }
                return;
            } else if (len < 4 || !checkMagic(header)) {
                continue;
            }

            int pos = 4;
            // Bytes 4-5 hold the request code as an unsigned big-endian short; for example, 0x03
            // 0xEB gives 1003.
            int requestCode = ByteUtils.readShort(header, pos);
            if( requestCode <= 0)
                continue;

            pos += 2;
            // Bytes 6-9 hold the payload length as a signed big-endian int; a zero or negative
            // length skips the packet without reading a payload.
            int size = ByteUtils.readInt(header, pos);
            if( size <= 0)
                continue;

            byte[] byteBuffer = readPayload(size);
            if( byteBuffer.length == 0 && running){
                //主动关闭后不在执行该处逻辑
                if (clientInfo != null) {
                    ServerManager.getInstance().disconnectClient(this);
                } else {//还没有连接上，立刻删除
                    close();
                }
                return;
            }else {
                handleRequest(requestCode, byteBuffer);
            }
        }
    }

}
