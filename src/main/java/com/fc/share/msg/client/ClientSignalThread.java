/*
 * Watches whether the client's connection is alive. Every 2 seconds it either sends a heartbeat
 * or, if no valid server reply has reset the timer for over 6 seconds, posts a 999 result with
 * count -1 and stops. ClientSocket creates it after a successful join, calls resetTimeout on each
 * later flag-1 reply, and calls stopSignal when closing.
 */
package com.fc.share.msg.client;

import com.fc.share.util.Logger;

/**
 * 客户端 心跳线程
 */
public class ClientSignalThread extends Thread {

    private long lastActiveTime;
    private boolean running;

    public ClientSignalThread() {
        running = true;
        lastActiveTime = System.currentTimeMillis();

    }

    public void resetTimeout() {
        lastActiveTime = System.currentTimeMillis();
    }

    public void stopSignal() {
        Logger.logDebug("ClientSignalThread", "stop client signalThread");
        running = false;
        // interrupt wakes the 2-second sleep, so the loop sees running as false at once instead of
        // after the sleep.
        this.interrupt();
    }

    @Override
    public void run() {
        super.run();
        while (running) {
            long current = System.currentTimeMillis();
            // 超过6秒没有收到服务器的有效响应，认为连接不可用
            if ((current - lastActiveTime) > 6000) {
                Logger.logWarn("ClientSignalThread", (current - lastActiveTime) + "s has not success connecte server , " +
                        "later close socket");
                running = false;
                ClientMessageHandler.send(999, -1, null);
            } else {
                //发送心跳
                ClientMessageHandler.getInstance().sendHeartbeat();
            }
            try {
                sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
