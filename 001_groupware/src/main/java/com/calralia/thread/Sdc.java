package com.calralia.thread;

/**
 * The session directory: sessions are kept by the engine itself, in this process, so there is no
 * socket to open or close, and removing a session ends it.
 */
public class Sdc {

    public void getSocket() {
    }

    public void createSSLSocket() {
    }

    public void removeSession(String nasId) {
        ComfireThread.removeSession(nasId);
    }

    public void closeSocket() {
    }
}
