/*
 * Runs the host side of the messaging protocol. A singleton accepts TCP clients on port 2527 on
 * its own thread and runs each one as a ClientConnection on a cached pool. Joined connections are
 * kept in clients, and join requests awaiting a decision in pendingClients. Results posted through
 * the static send are handled on the Handler's thread and forwarded to ConnectManager with source
 * 2. The other methods push typed responses to one, some or all joined clients: 1050 and 1051 join
 * and leave events, 1052 to 1055 for targeted and broadcast payloads, 1056 for removal, and 1011
 * for file lists.
 */
package com.fc.share.msg.server;

import android.os.Handler;
import android.os.Message;

import com.fc.share.net.protocol.ConnectManager;
import com.fc.share.net.protocol.Result;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.data.model.ModelOnlineClientList;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerManager implements Handler.Callback {

    private static ServerManager instance;
    private static Handler handler;
    private ServerSocket serverSocket;
    private boolean serverRunning;
    private ExecutorService threadPool;
    private List<ClientConnection> clients;
    private List<ClientConnection> pendingClients;
    private boolean accepting = true;
    private ModelClientInfo selfInfo;
    private ConnectionChecker signalThread;

    private ServerManager() {
        handler = new Handler(this);
        threadPool = Executors.newCachedThreadPool();
        clients = new ArrayList<>();
        pendingClients = new ArrayList<>();
    }

    public static ServerManager getInstance() {
        if (instance == null) {
            instance = new ServerManager();
        }
        return instance;
    }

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

    /**
     * 事件广播
     *
     * @param type         消息类型
     * @param clientId     操作事件状态
     * @param message      描述对象的json
     * @param necessaryAck 是否需要回执
     */
    private void broadcast(int type, int clientId, JSONObject message, boolean necessaryAck) {
        // broadcast is not synchronized itself, but every caller shown is synchronized on this
        // object, which keeps clients from changing during the loop.
        int size = clients.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                ClientConnection cliConn = clients.get(i);
                cliConn.sendResponse(type, clientId, message, necessaryAck);
            }
        }
    }

    /**
     * Delivers to the first joined client whose id matches, and an unknown id sends nothing;
     * sendToClient and sendFileListTo do the same lookup with types 1053 and 1011.
     */
    public synchronized void forwardToClient(String clientId, JSONObject message) {
        for (ClientConnection client : clients) {
            if (client.clientInfo.clientId.equals(clientId)) {
                client.sendResponse(1055, 1, message, false);
                return;
            }
        }
    }

    /**
     * 服务器要关闭了，广播host的状态给clients
     */
    private synchronized void announceHost() {
        // Does nothing until startServer has supplied the host's own info.
        if (selfInfo == null) {
            return;
        }
        try {
            // The host-leave event reuses type 1051 with isHost 1 and, unlike the client-leave
            // broadcasts, asks for an acknowledgement.
            JSONObject message = new JSONObject();
            message.put("clientId", selfInfo.clientId);
            message.put("isHost", 1);
            message.put("nick", selfInfo.nick);
            //广播host退出
            broadcast(1051, 1, message, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void sendJoinFailure(int code, ClientConnection cliConn) {
        JSONObject rspObj = new JSONObject();
        try {
            // Codes 1 and 2 give the "refused your join" text and any other code gives the "group
            // is full" text; type 1000 with count 0 marks the join as failed.
            rspObj.put("msg", code == 1 || code == 2? "对方拒绝了你的加入":"传友圈人数已达上限");
            rspObj.put("code", code);
            cliConn.sendResponse(1000, 0, rspObj, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null connection, or one that is not pending, changes nothing.
     */
    public void removePending(ClientConnection conn) {
        if (conn == null) {
            return;
        }
        synchronized (pendingClients) {
            if (pendingClients.contains(conn)) {
                pendingClients.remove(conn);
            }
        }
    }

    public void startServer(ModelClientInfo clientInfo) {
        this.selfInfo = clientInfo;
        // selfInfo is replaced even when the server is already running, so a repeated call updates
        // the identity used by addClient and announceHost.
        if (serverRunning) {
            return;
        }
        serverRunning = true;
        accepting = true;
        Thread thread = new Thread("msg ServerSocket") {
            @Override
            public void run() {
                try {
                    // 1100 reports the server state. Count 1 is sent once the port is bound. Count
                    // 0 is sent when the socket fails or closeServer closes it.
                    serverSocket = new ServerSocket(2527);
                    send(1100, 1, null);
                    signalThread = new ConnectionChecker();
                    signalThread.setName("server signalThread");
                    signalThread.start();
                    // Each accepted socket becomes a ClientConnection run on the pool; clients
                    // only gains it through addClient.
                    while (accepting) {
                        Logger.logDebug("MsgServer", "server is accept......");
                        Socket socket = serverSocket.accept();
                        ClientConnection conn = new ClientConnection(socket);
                        Logger.logDebug("MsgServer", "accept one client,ip is:"
                                + socket.getInetAddress().getHostAddress());
                        threadPool.execute(conn);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.logError("tag", "server occur  IOException ");
                    // Resetting serverRunning lets a later startServer open the port again.
                    serverRunning = false;
                    send(1100, 0, null);
                }
            }
        };
        thread.start();
    }

    /**
     * Sends the matching client type 1056 before dropping it, then tells the remaining clients
     * with a 1051 event. The loop breaks straight after clients.remove, so the iterator never
     * moves on over the changed list.
     */
    public synchronized void removeClient(String clientId) {
        for (ClientConnection client : clients) {
            if (client.clientInfo.clientId.equals(clientId)) {
                //移除指定client，关闭socket
                client.sendResponse(1056, 1, null, true);
                clients.remove(client);
                //creat event message
                try {
                    JSONObject eventMsg = new JSONObject();
                    eventMsg.put("clientId", client.clientInfo.clientId);
                    eventMsg.put("isHost", 0);
                    eventMsg.put("nick", client.clientInfo.nick);
                    //广播客户端退出
                    broadcast(1051, 1, eventMsg, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

    }

    public synchronized void sendToClient(String clientId, JSONObject message) {
        for (ClientConnection client : clients) {
            if (client.clientInfo.clientId.equals(clientId)) {
                client.sendResponse(1053, 1, message, false);
                break;
            }
        }
    }

    /**
     * For each id, the first matching client gets type 1052; ids with no match are skipped, and a
     * repeated id is sent twice.
     */
    public synchronized void sendToClients(List<String> clientIds, JSONObject message) {
        for (String clientId : clientIds) {
            for (ClientConnection client : clients) {
                if (client.clientInfo.clientId.equals(clientId)) {
                    client.sendResponse(1052, 1, message, false);
                    break;
                }
            }
        }

    }

    /**
     * Returns the oldest pending connection without removing it, so it stays first until
     * removePending takes it out.
     */
    public ClientConnection takePending() {
        synchronized (pendingClients) {
            if (pendingClients.size() > 0) {
                return pendingClients.get(0);
            } else {
                return null;
            }
        }
    }

    /**
     * Sends the newcomer a 1000 success reply listing the host (with its IP refreshed) and every
     * joined client. It then broadcasts the newcomer to the others as 1050 and only after that
     * adds it to clients, so it is neither in its own list nor sent its own join event. Requires
     * startServer to have set selfInfo.
     */
    public synchronized void addClient(ClientConnection conn) {
        if (conn == null) {
            return;
        }
        //添加好友信息 广播好友列表给当前客户端
        ModelOnlineClientList onlineClientList = new ModelOnlineClientList();
        onlineClientList.onlineList = new ArrayList<>();

        selfInfo.ip = ShareUtil.getLocalIp();
        Gson gson = new Gson();
        onlineClientList.onlineList.add(selfInfo);
        for (ClientConnection cliConn : clients) {
            onlineClientList.onlineList.add(cliConn.clientInfo);
        }
        try {
            JSONObject onlineObject = new JSONObject(gson.toJson(onlineClientList));
            conn.sendResponse(1000, 1, onlineObject, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //广播新客户端信息给在线用户
        try {
            JSONObject newClientObj = new JSONObject(gson.toJson(conn.clientInfo));
            broadcast(1050, 1, newClientObj, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        clients.add(conn);
    }

    /**
     * 事件特殊广播, 排除指定用户
     *
     * @param clientId 不接收此广播的客户端id
     * @param object   描述对象的json
     */
    public synchronized void broadcastExcept(String clientId, JSONObject object) {
        // Sends type 1054 to every joined client except the one with the given id; an unknown id
        // reaches everyone.
        for (ClientConnection client : clients) {
            if (!client.clientInfo.clientId.equals(clientId)) {
                client.sendResponse(1054, 1, object, false);
            }
        }

    }

    /**
     * Collects timed-out connections first and removes them in one step, so the index loop never
     * sees the list shift; each is then passed to disconnectClient.
     */
    public synchronized void removeDisconnected() {
        int size = clients.size();
        List<ClientConnection> disconnedClients = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (clients.get(i).isTimedOut()) {
                disconnedClients.add(clients.get(i));
            }
        }
        if (disconnedClients.size() > 0) {
            clients.removeAll(disconnedClients);
            int n = disconnedClients.size();
            for (int i = 0; i < n; i++) {
                disconnectClient(disconnedClients.get(i));
            }
            clients.size();
        }
    }

    /**
     * Posts a 1001 result carrying the connection to this manager's own handler, which forwards it
     * to ConnectManager. It then closes the connection and tells the remaining clients with a 1051
     * event; removal from clients is skipped if the connection is already gone.
     */
    public synchronized void disconnectClient(ClientConnection client) {

        //给自己发送一个客户端退出信号
        send(1001, 1, client);

        if (clients.contains(client)) {
            clients.remove(client);
        }

        client.close();

        try {
            //creat event message
            JSONObject eventMsg = new JSONObject();
            eventMsg.put("clientId", client.clientInfo.clientId);
            eventMsg.put("isHost", 0);
            eventMsg.put("nick", client.clientInfo.nick);
            //广播客户端退出
            broadcast(1051, 1, eventMsg, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the checker thread first and clears the flags so the accept loop won't go on. It then
     * announces the host's departure to joined clients and finally closes the server socket to
     * unblock accept.
     */
    public void closeServer() {
        Logger.logError("MsgServer", "closeServer()");
        if (signalThread != null) {
            signalThread.shutdown();
            signalThread.interrupt();
            signalThread = null;
        }
        accepting = false;
        serverRunning = false;
        announceHost();
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void sendFileListTo(String clientId, JSONObject filelistResponseJson) {
        for (ClientConnection client : clients) {
            if (client.clientInfo.clientId.equals(clientId)) {
                client.sendResponse(1011, 1, filelistResponseJson, false);
                break;
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        Result result = (Result) msg.obj;
        // Join requests are queued in pendingClients, and only one arriving at an empty queue
        // (size below 2) is dispatched at once; later ones are only queued here and are reached
        // through takePending.
        if (result.type == 1000) {
            synchronized (pendingClients) {
                pendingClients.add((ClientConnection) result.value);
                if (pendingClients.size() < 2) {
                    ConnectManager.getInstance().dispatch(2, (Result) msg.obj);
                }
            }
        } else {
            ConnectManager.getInstance().dispatch(2, (Result) msg.obj);
        }

        return false;
    }
}
