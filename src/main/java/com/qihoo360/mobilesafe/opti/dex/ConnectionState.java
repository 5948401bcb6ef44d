package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Whether a root shell is usable, as the host reports it (AppEnvironment.getState(): 1 is root).
 */
public class ConnectionState {
    private final int state;

    /**
     * Takes the state once here; later changes the host reports are not seen.
     */
    public ConnectionState() {
        this(AppEnvironment.getInstance().getState());
    }

    public ConnectionState(int state) {
        this.state = state;
    }

    public boolean isReady() {
        return state == 1;
    }

    /**
     * Runs a command with its arguments in the root shell, waiting at most timeoutMs; nothing runs
     * without root.
     */
    public void execute(Context context, String command, ArrayList<String> args, long timeoutMs) {
        if (!isReady()) {
            return;
        }
        try {
            Process su = new ProcessBuilder("su").redirectErrorStream(true).start();
            StringBuilder line = new StringBuilder(command);
            for (String arg : args) {
                // Each argument is put in single quotes, a quote inside becoming '\'': "it's" is
                // sent as 'it'\''s'.
                line.append(" '").append(arg.replace("'", "'\\''")).append("'");
            }
            OutputStream in = su.getOutputStream();
            // The trailing exit makes the shell end once the command is done.
            in.write((line + "\nexit\n").getBytes());
            in.close();
            // A shell still running at the timeout is killed; the outcome is not reported.
            if (!su.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                su.destroy();
            }
        } catch (Exception e) {
        }
    }
}
