/*
 * Handler bound to the given Looper that forwards every message it receives to
 * MessageDispatcher.dispatchReply, together with the dispatcher it was built with.
 */
package app.ipc;

import android.os.Looper;
import android.os.Message;

import handlers.LooperHandler;

final class ReplyHandler
        extends LooperHandler {
    final MessageDispatcher client;

    ReplyHandler(MessageDispatcher client,
                 Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public final void handleMessage(Message msg) {
        MessageDispatcher.dispatchReply(
                this.client,
                msg);
    }
}
