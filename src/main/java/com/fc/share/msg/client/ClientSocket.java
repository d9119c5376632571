/*
 * Owns the client's single TCP connection to the host on port 2527: connect opens the streams and
 * starts a receive thread, send writes packets that are already encoded, and close tears
 * everything down. The receive loop reads a 10-byte header (the FCKC marker, a 2-byte type and a
 * 4-byte body length), then the body. It parses the body as JSON and forwards it to
 * ClientMessageHandler.send, with the count taken from its flag field. A flag-1 reply to join
 * (1000) starts the heartbeat thread, and later flag-1 replies reset its timeout. Lost connections
 * post 999 with count -1 and then close, and sending exit (1001) also closes.
 */
package com.fc.share.msg.client;

import android.text.TextUtils;

import com.fc.share.net.protocol.ByteUtils;
import com.fc.share.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

class ClientSocket implements Runnable {

    private static ClientSocket instance;
    private boolean running;
    private ClientSignalThread signalThread;
    private java.net.Socket socket;
    private DataInputStream input;
    private DataOutputStream output;

    private Thread receiveThread;

    private ClientSocket() {
    }

    public static ClientSocket getInstance() {
        if (instance == null) {
            instance = new ClientSocket();
        }
        return instance;
    }

    /**
     * Loops until len bytes arrive, the stream ends or an error occurs. It returns 0 for a null
     * stream, an IOException or an end of stream before any byte, and a short count if the stream
     * ends part way. For example, len 10 with the peer closing after 6 bytes returns 6.
     */
    private int readFully(byte[] buf, int len) {
        int pos = 0;
        while (pos < len) {
            int currentLen;
            try {
                DataInputStream in = input;
                if (in != null) {
                    currentLen = in.read(buf, pos, len - pos);
                } else {
                    Logger.logError("MsgSocket", "dataInput is null");
                    return 0;
                }
                if (currentLen == -1) {
                    Logger.logError("MsgSocket", "dataInput.read length -1");
                    break;
                }
                pos += currentLen;
            } catch (IOException e) {
                Logger.logError("MsgSocket", "the inputStream is closed or another IOException occurs ");
                return 0;
            }

        }
        return pos;
    }

    private byte[] readBody(int len) {
        // Reads in chunks of at most 8192 bytes, so a large declared length doesn't allocate its
        // whole buffer up front; len 20000 reads 8192, 8192, then 3616.
        byte[] chunk = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0) {
            int want = Math.min(remaining, chunk.length);
            int n = readFully(chunk, want);
            // A result of 0 means the stream failed or ended, which the caller treats as a lost
            // connection.
            if (n == 0) {
                return null;
            }
            out.write(chunk, 0, n);
            remaining -= n;
            // A short read means the stream ended mid-body; the partial bytes are returned rather
            // than waiting for more.
            if (n < want) {
                break;
            }
        }
        return out.toByteArray();
    }

    private boolean isValidHeader(byte[] head) {
        if (head[0] != 'F') {
            return false;
        }
        if (head[1] != 'C') {
            return false;
        }

        if (head[2] != 'K') {
            return false;
        }

        return head[3] == 'C';
    }

    /**
     * Only JSON with flag 1 or 0 is passed on, with that flag as the count. Empty text, unparsable
     * JSON or any other flag falls through to a count-0 result carrying a generic data-error
     * message.
     */
    private void dispatchPacket(int type, byte[] body) {
        String data = "";
        try {
            data = new String(body, "UTF-8");
            Logger.logError("MsgSocket", "recv package：" + type + " data：" + data);
        } catch (UnsupportedEncodingException e) {
            Logger.logError("MsgSocket", "recv package：" + type + ",can not to ust utf-8 to Converts the byte array to a string");
            e.printStackTrace();
        }

        JSONObject json;
        if (!TextUtils.isEmpty(data)) {
            try {
                json = new JSONObject(data);
                int flag = json.optInt("flag", -1);
                if (flag == 1) {
                    // Join acceptance starts the heartbeat; any other successful reply shows the
                    // link is alive and resets its 6-second timeout.
                    if(type == 1000) {
                        startSignalThread();
                    }else{
                        if (signalThread != null) {
                            signalThread.resetTimeout();
                        }
                    }
                    ClientMessageHandler.send(type, 1, json.optJSONObject("body"));
                    return;
                } else if (flag == 0) {
                    ClientMessageHandler.send(type, 0, json.optJSONObject("body"));
                    return;
                } else {
                    Logger.logError("MsgSocket", "recv package：" + type + ",data param error");
                }
            } catch (JSONException e) {
                Logger.logError("MsgSocket", "recv package：" + type + "， parse fails or doesn't yield a JSONObject");
                e.printStackTrace();
            }
        }
        json = new JSONObject();
        try {
            json.put("msg", "数据错误");
        } catch (JSONException ignored) {
        }
        ClientMessageHandler.send(type, 0, json);
    }

    private void startSignalThread() {
        Logger.logError("MsgSocket", "startSignalThead");
        signalThread = new ClientSignalThread();
        signalThread.start();
    }

    /**
     * synchronized keeps packets from the separate request threads from interleaving on the
     * stream; with no open connection the packet is dropped silently.
     */
    public synchronized void send(int type, byte[] sendBuf) {
        DataOutputStream out = output;
        if (out == null) {
            return;
        }
        try {
            out.write(sendBuf, 0, sendBuf.length);
            out.flush();
            Logger.logInfo("MsgSocket", "send package：" + type + " bytes len：" + sendBuf.length + " success");
        } catch (IOException e) {
            Logger.logError("MsgSocket", "send package：" + type + " fail");
            e.printStackTrace();
        }
        // The connection is closed after the exit packet is written, even if the write failed.
        if(type == 1001) {
            close();
        }

    }

    public void connect(String host) {
        try {
            Logger.logDebug("MsgSocket", "start to connect ip -->" + host);
            socket = new Socket(host, 2527);
            Logger.logDebug("MsgSocket", "success connect to server ip:" + host);
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());

            // The success result is posted only after the receive thread is running; on failure,
            // close resets any half-opened streams.
            startReceiving();
            ClientMessageHandler.send(998, 1, null);

        } catch (IOException e) {
            Logger.logError("MsgSocket", "fail connect to server ip -->" + host);
            e.printStackTrace();
            ClientMessageHandler.send(998, 0, null);
            close();
        }

    }

    /**
     * stopReceiving clears running first, so a read that fails because the streams were closed
     * here ends the loop without a 999 report.
     */
    public void close() {
        Logger.logInfo("MsgSocket", "close socket");
        stopReceiving();
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            output = null;
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            input = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
        if (signalThread != null) {
            signalThread.stopSignal();
        }
    }

    public void startReceiving() {
        running = true;
        receiveThread = new Thread(this);
        receiveThread.start();
    }

    public void stopReceiving() {
        running = false;
        if (receiveThread != null) {
            receiveThread.interrupt();
            receiveThread = null;
        }
    }

    @Override
    public void run() {
        while (running) {
            // 包头: 4字节标识 + 2字节类型 + 4字节数据长度
            byte[] header = new byte[10];
            int readLen = readFully(header, 10);
            // Zero while running is still true means the connection dropped rather than being
            // closed locally.
            if (readLen == 0 && running) {
                ClientMessageHandler.send(999, -1, null);
                this.close();
                break;
            }

            // Fewer than 4 bytes cannot hold the marker, so they are discarded.
            if (readLen < 4) {
                continue;
            }

            // Packets that fail the marker, type or length checks are skipped without reading any
            // body bytes.
            if (!isValidHeader(header)) {
                continue;
            }

            int type = ByteUtils.readShort(header, 4);
            if (type <= 0) {
                continue;
            }
            int bodyLen = ByteUtils.readInt(header, 6);
            if (bodyLen <= 0) {
                continue;
            }
            byte[] body = readBody(bodyLen);
            if (body == null) {
                if (running) {
                    ClientMessageHandler.send(999, -1, null);
                    this.close();
                }
                break;
            }
            dispatchPacket(type, body);
        }
    }
}
