/*
 * Reports a lost service connection by calling fail on the client with code 2 and the reason
 * Service disconnected.
 */
package app.ipc;

public final class ServiceDisconnectTask
        implements Runnable {
    public final MessengerIpcClient client;

    public ServiceDisconnectTask(MessengerIpcClient client) {
        this.client = client;
    }

    @Override
    public final void run() {
        this.client.fail(
                2,
                "Service disconnected");
    }
}
