/*
 * Cross-process mutual exclusion by binding a LocalServerSocket to the given name. The bind
 * succeeds for one holder at a time, so a failed bind means another holder has the lock. All
 * methods synchronize on the instance.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.net.LocalServerSocket;

import java.io.IOException;

public class SingleInstanceLock {
  private final String name;

  private LocalServerSocket socket;

  public SingleInstanceLock(final String name) {
    this.name = name;
  }

  /**
   * Throws IllegalStateException if this instance already holds the lock. Throws IOException if
   * the name is bound elsewhere.
   */
  public final synchronized void lock() throws IOException {
    if (socket != null) {
      throw new IllegalStateException("tryLock but has locked");
    }

    socket = new LocalServerSocket(name);
  }

  public final synchronized boolean tryLock(final int timeout) {
    boolean success = false;

    // Makes timeout/100 + 1 attempts with a 100 ms sleep after each failure. A timeout of 250
    // gives 3 attempts and up to 300 ms asleep, and 0 to 99 gives one attempt.
    // IllegalStateException from lock is not caught.
    for (int i = timeout / 100 + 1; !success && i > 0; --i) {
      try {
        lock();
        success = true;
      } catch (final IOException e) {
        try {
          Thread.sleep(100, 0);
        } catch (final InterruptedException ignored) {
        }
      }
    }

    return success;
  }

  public final synchronized void unlock() {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ignored) {
      }

      // Cleared even when close fails, so lock can be called again.
      socket = null;
    }
  }
}
