/*
 * Background thread that asks ServerManager to remove disconnected clients every 2 seconds, until
 * shutdown() is called or the sleep is interrupted.
 */
package com.fc.share.msg.server;

public class ConnectionChecker extends Thread {

    private boolean stop = true;

    @Override
    public void run() {
        super.run();
        while (stop) {//循环检查
            ServerManager.getInstance().removeDisconnected();
            try {
                sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                stop = false;
            }
        }
    }

    public void shutdown() {
        stop = false;
    }

}
