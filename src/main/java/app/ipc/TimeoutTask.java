/*
 * Scheduled 30 seconds after a request is dequeued for sending; when run, it passes that request's
 * requestId to the client's timeoutRequest.
 */
package app.ipc;

public final class TimeoutTask
        implements Runnable {
    public final MessengerIpcClient client;
    public final IpcRequest request;

    public TimeoutTask(MessengerIpcClient client,
                       IpcRequest request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public final void run() {
        this.client.timeoutRequest(this.request
                .requestId);
    }
}
