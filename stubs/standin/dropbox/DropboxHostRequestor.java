// Stands in for the TLS connection to the Dropbox API hosts: the SDK's own StandardHttpRequestor, with every
// request sent to the host named by the "dropbox_host" setting (plain http when that host is on loopback).
package standin.dropbox;

import com.dropbox.core.http.StandardHttpRequestor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Routes each SDK request to the configured host, keeping only the original URL's path and query.
 */
public class DropboxHostRequestor extends StandardHttpRequestor {
    private final String host;

    public DropboxHostRequestor(String host) {
        super(Config.DEFAULT_INSTANCE);
        this.host = host;
    }

    @Override
    protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
        URL original = new URL(url);
        boolean loopback = host.startsWith("127.0.0.1") || host.startsWith("localhost");
        String file = original.getFile();
        return super.prepRequest((loopback ? "http://" : "https://") + host + file, headers, streaming);
    }
}
