/*
 * Handler bound to the given looper that drives a MemoryReader. Message 1 reads unless the reader
 * is paused. Message 2 flushes, clears the pause and calls onReset. Other codes are ignored.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageHandler extends Handler {
	final MemoryReader owner;

	MessageHandler(MemoryReader owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage (Message msg) {
		switch (msg.what) {
		case 1: // begin reading unless paused
			if (!owner.paused) owner.read();
			break;
		case 2: // flush and reset
			owner.flush();
			owner.paused = false;
			owner.onReset();
			break;
		default:
			break;
		}
	}
}
