/*
 * Runs when a service binder arrives. Under the client's lock it wraps the binder in a
 * BinderMessenger, sets state 2 and calls onConnected. A null binder or a RemoteException while
 * wrapping calls fail with code 0 and a reason instead.
 */
package app.ipc;

import android.os.IBinder;
import android.os.RemoteException;

public final class ServiceConnectTask
        implements Runnable {
    public final MessengerIpcClient client;
    public final IBinder binder;

    public ServiceConnectTask(MessengerIpcClient client,
                              IBinder binder) {
        this.client = client;
        this.binder = binder;
    }

    @Override
    public final void run() {
        MessengerIpcClient client = this.client;
        IBinder binder = this.binder;
        synchronized (client) {
            if (binder != null) {
                try {
                    client.messenger = new BinderMessenger(binder);
                } catch (RemoteException e) {
                    client.fail(
                            0,
                            e.getMessage());
                    return;
                }
                // Set only after the messenger exists, because MessageSendLoop sends only while
                // the state is 2.
                client.state = 2;
                client.onConnected();
                return;
            }
            client.fail(
                    0,
                    "Null service connection");
        }
    }
}
