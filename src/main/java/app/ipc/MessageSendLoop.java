/*
 * Drains the client's pending queue to the remote messenger. Under the client's lock, each pass
 * requires state 2, moves the head request into activeRequests by requestId and schedules a
 * TimeoutTask; the message is built and sent outside the lock. The loop ends when the state is not
 * 2, or calls onQueueDrained and ends when the queue is empty.
 */
package app.ipc;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public final class MessageSendLoop
        implements Runnable {
    public final MessengerIpcClient client;

    public MessageSendLoop(MessengerIpcClient client) {
        this.client = client;
    }

    @Override
    public final void run() {
        MessengerIpcClient client = this.client;
        while (true) {
            IpcRequest poll;
            Message obtain;
            synchronized (client) {
                // State 2 is set by ServiceConnectTask once the messenger exists; any other state
                // stops the loop and leaves queued requests where they are.
                if (client.state != 2) {
                    return;
                } else if (client.pendingRequests.isEmpty()) {
                    client.onQueueDrained();
                    return;
                } else {
                    poll = client.pendingRequests.poll();
                    // Recorded under the lock before sending, so the id is already registered when
                    // the 30-second TimeoutTask passes it to timeoutRequest.
                    client.activeRequests.put(
                            poll.requestId,
                            poll);
                    // Each request that gets no reply within 30 seconds is timed out.
                    IpcManager.getExecutor(client.manager)
                            .schedule(
                                    new TimeoutTask(
                                            client,
                                            poll),
                                    30L,
                                    TimeUnit.SECONDS);
                }
            }
            // Level 3 is Log.DEBUG, so the request is logged only when debug logging is enabled
            // for this tag.
            if (Log.isLoggable(
                    "MessengerIpcClient",
                    3)) {
                String valueOf = String.valueOf(poll);
                Log.d(
                        "MessengerIpcClient",
                        new StringBuilder(valueOf.length() + 8).append("Sending ")
                                .append(valueOf)
                                .toString());
            }
            Context context = IpcManager.getContext(client.manager);
            Messenger messenger = client.replyMessenger;
            // arg1 carries the requestId and replyTo carries replyMessenger; the bundle adds the
            // oneWay flag, this app's package name and the request data.
            obtain = Message.obtain();
            obtain.what = poll.what;
            obtain.arg1 = poll.requestId;
            obtain.replyTo = messenger;
            Bundle bundle = new Bundle();
            bundle.putBoolean(
                    "oneWay",
                    poll.isOneWay());
            bundle.putString(
                    "pkg",
                    context.getPackageName());
            bundle.putBundle(
                    "data",
                    poll.data);
            obtain.setData(bundle);
            try {
                client.messenger.send(obtain);
            } catch (RemoteException e) {
                // Sending does not stop here: the loop re-checks the state, and returns if fail
                // changed it from 2.
                client.fail(
                        2,
                        e.getMessage());
            }
        }
    }
}
