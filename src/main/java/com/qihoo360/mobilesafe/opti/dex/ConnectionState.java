package com.qihoo360.mobilesafe.opti.dex;

/**
 * Whether a root shell is usable, as the host reports it (AppEnvironment.getState(): 1 is root).
 */
public class ConnectionState {
    private final int state;

    public ConnectionState() {
        this(AppEnvironment.getInstance().getState());
    }

    public ConnectionState(int state) {
        this.state = state;
    }

    public boolean isReady() {
        return state == 1;
    }
}
