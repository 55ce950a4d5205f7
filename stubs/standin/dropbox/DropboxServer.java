// Stands in for the Dropbox API servers (api.dropboxapi.com, content.dropboxapi.com): the calls the app makes,
// files/create_folder_v2, files/upload and oauth2/token (refreshing an access token), served on 127.0.0.1 with the
// account's files kept in a local folder. A test or the start command runs it; the app reaches it when the
// "dropbox_host" setting (SharedPreferences "app_preferences") holds host(). It accepts only the tokens it gave
// out: authorize() stands for the account's consent on Dropbox's authorization page.
package standin.dropbox;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DropboxServer {
    private final HttpServer server;
    private final File root;
    // The tokens this server gave out: refresh tokens by authorize(), access tokens by the refresh grant
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    /** Serves the files under root on a free loopback port. */
    public DropboxServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/files/create_folder_v2", this::createFolder);
        server.createContext("/2/files/upload", this::upload);
        server.createContext("/oauth2/token", this::token);
        server.start();
    }

    /** The account's consent, as Dropbox's authorization page gives it: a refresh token for the app. */
    public String authorize() {
        String refresh = "rt." + UUID.randomUUID();
        refreshTokens.add(refresh);
        return refresh;
    }

    /** The value for the "dropbox_host" setting. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stored file for a Dropbox path such as "/ContactsBackup/x.contacts". */
    public File file(String path) {
        return new File(root, path);
    }

    public void stop() {
        server.stop(0);
    }

    private void createFolder(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        JsonObject arg = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        String path = arg.get("path").getAsString();
        File dir = file(path);
        if (dir.exists()) {
            send(ex, 409, "{\"error_summary\": \"path/conflict/folder/.\", \"error\": {\".tag\": \"path\", \"path\": "
                    + "{\".tag\": \"conflict\", \"conflict\": {\".tag\": \"folder\"}}}}");
            return;
        }
        dir.mkdirs();
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", dir.getName());
        metadata.addProperty("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()));
        metadata.addProperty("path_lower", path.toLowerCase(Locale.ROOT));
        metadata.addProperty("path_display", path);
        JsonObject result = new JsonObject();
        result.add("metadata", metadata);
        send(ex, 200, result.toString());
    }

    private void upload(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        JsonObject arg = JsonParser.parseString(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")).getAsJsonObject();
        String path = arg.get("path").getAsString();
        byte[] body = readAll(ex.getRequestBody());
        File target = file(path);
        String mode = "add";
        if (arg.has("mode")) {
            mode = arg.get("mode").isJsonObject() ? arg.getAsJsonObject("mode").get(".tag").getAsString() : arg.get("mode").getAsString();
        }
        if (target.exists() && !"overwrite".equals(mode)) {
            send(ex, 409, "{\"error_summary\": \"path/conflict/file/.\", \"error\": {\".tag\": \"path\", \"reason\": "
                    + "{\".tag\": \"conflict\", \"conflict\": {\".tag\": \"file\"}}, \"upload_session_id\": \"0\"}}");
            return;
        }
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), body);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = iso.format(new Date(target.lastModified()));
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", target.getName());
        metadata.addProperty("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()));
        metadata.addProperty("client_modified", now);
        metadata.addProperty("server_modified", now);
        metadata.addProperty("rev", String.format(Locale.US, "%016x", target.lastModified()));
        metadata.addProperty("size", body.length);
        metadata.addProperty("path_lower", path.toLowerCase(Locale.ROOT));
        metadata.addProperty("path_display", path);
        send(ex, 200, metadata.toString());
    }

    /** A refresh-token grant: a new access token, valid for four hours. */
    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String refresh = form.get("refresh_token");
        if (!"refresh_token".equals(form.get("grant_type")) || refresh == null || !refreshTokens.contains(refresh)) {
            send(ex, 400, "{\"error\": \"invalid_grant\", \"error_description\": \"unknown refresh token\"}");
            return;
        }
        JsonObject result = new JsonObject();
        String access = "sl." + UUID.randomUUID();
        accessTokens.add(access);
        result.addProperty("access_token", access);
        result.addProperty("token_type", "bearer");
        result.addProperty("expires_in", 14400);
        send(ex, 200, result.toString());
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.contains(auth.substring("Bearer ".length()))) {
            send(ex, 401, "{\"error_summary\": \"invalid_access_token/.\", \"error\": {\".tag\": \"invalid_access_token\"}}");
            return false;
        }
        return true;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
