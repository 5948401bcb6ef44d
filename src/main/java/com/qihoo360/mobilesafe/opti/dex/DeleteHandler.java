/*
 * Runs on the deleter's background looper and passes each message whose what is 0 to
 * MultiPathTrashDeleter.handleDelete; other messages only reach the base Handler.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class DeleteHandler extends Handler {
    final MultiPathTrashDeleter owner;

    DeleteHandler(MultiPathTrashDeleter deleter, Looper looper) {
        super(looper);

        owner = deleter;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        if (message.what == 0) {
            this.owner.handleDelete(message);
        }
    }
}
