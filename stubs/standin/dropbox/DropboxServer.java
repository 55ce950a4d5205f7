// Stands in for the Dropbox servers: the calls the app makes to the API hosts (api.dropboxapi.com,
// content.dropboxapi.com), files/create_folder_v2, upload, list_folder, download, delete_v2 and oauth2/token
// (a PKCE authorization code or a refresh token for an access token), served on 127.0.0.1 with the account's files
// kept in a local folder; and the authorization page that the Dropbox SDK's AuthActivity opens in the browser
// (www.dropbox.com/1/connect), where the account consents at once. A test or the start command runs it; the app
// reaches its API when the "dropbox_host" setting (SharedPreferences "app_preferences") holds host(). The hop
// through the browser is the host's part: a test fetches the authorization page's address from this server and
// hands the redirect back to the app. It accepts only the tokens it gave out; authorize() stands for a consent
// given earlier.
package standin.dropbox;

import com.google.gson.JsonArray;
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every API handler checks the bearer token against accessTokens, maps the Dropbox path onto a
 * file under root, and answers with Dropbox-style metadata or a 409 error; a file's id comes from
 * a hash of its lowercased path, and its rev from its modification time. The authorization page
 * stores each code with its challenge, and the token call removes the code, so each code works
 * only once. Unlike Dropbox, access tokens never expire here although expires_in says four hours,
 * since nothing removes them. list_folder returns only the plain files directly in the folder,
 * never subfolders, and all of them in a single page.
 */
public class DropboxServer {
    private static final String UID = "1001";
    private final HttpServer server;
    private final File root;
    // The tokens this server gave out: refresh tokens by authorize(), access tokens by the refresh grant
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    // The codes that the authorization page gave out, each with its PKCE code challenge
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    /** Serves the files under root on a free loopback port. */
    public DropboxServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/files/create_folder_v2", this::createFolder);
        server.createContext("/2/files/upload", this::upload);
        server.createContext("/2/files/list_folder", this::listFolder);
        server.createContext("/2/files/download", this::download);
        server.createContext("/2/files/delete_v2", this::delete);
        server.createContext("/oauth2/token", this::token);
        server.createContext("/1/connect", this::connect);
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
        String path = bodyPath(ex);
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
        send(ex, 200, fileMetadata(path, target).toString());
    }

    /** A folder's files; the folder's own path, without a trailing slash, as the SDK sends it. */
    private void listFolder(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        String path = bodyPath(ex);
        File[] files = file(path).listFiles();
        if (files == null) {
            notFound(ex);
            return;
        }
        JsonArray entries = new JsonArray();
        for (File f : files) {
            if (f.isFile()) entries.add(fileMetadata(path + "/" + f.getName(), f));
        }
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        result.addProperty("cursor", "end");
        result.addProperty("has_more", false);
        send(ex, 200, result.toString());
    }

    /** A file's content, with its metadata in the Dropbox-API-Result header. */
    private void download(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        String path = JsonParser.parseString(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")).getAsJsonObject().get("path").getAsString();
        File target = file(path);
        if (!target.isFile()) {
            notFound(ex);
            return;
        }
        byte[] bytes = Files.readAllBytes(target.toPath());
        ex.getResponseHeaders().set("Dropbox-API-Result", fileMetadata(path, target).toString());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void delete(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        String path = bodyPath(ex);
        File target = file(path);
        if (!target.isFile()) {
            notFound(ex);
            return;
        }
        JsonObject result = new JsonObject();
        result.add("metadata", fileMetadata(path, target));
        target.delete();
        send(ex, 200, result.toString());
    }

    /**
     * The authorization page as the SDK opens it (k: the app key, state: its nonce, extra_query_params: the PKCE
     * code challenge and the token access type): the account consents, and the browser is sent back to the app's
     * db-<app key> scheme with a code.
     */
    private void connect(HttpExchange ex) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String challenge = form(query.get("extra_query_params")).get("code_challenge");
        String code = UUID.randomUUID().toString();
        codes.put(code, challenge);
        ex.getResponseHeaders().set("Location", "db-" + query.get("k") + "://1/connect?oauth_token=oauth2code:&oauth_token_secret="
                + code + "&uid=" + UID + "&state=" + URLEncoder.encode(query.get("state"), "UTF-8"));
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static JsonObject fileMetadata(String path, File file) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = iso.format(new Date(file.lastModified()));
        JsonObject metadata = new JsonObject();
        metadata.addProperty(".tag", "file");
        metadata.addProperty("name", file.getName());
        metadata.addProperty("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()));
        metadata.addProperty("client_modified", modified);
        metadata.addProperty("server_modified", modified);
        metadata.addProperty("rev", String.format(Locale.US, "%016x", file.lastModified()));
        metadata.addProperty("size", file.length());
        metadata.addProperty("path_lower", path.toLowerCase(Locale.ROOT));
        metadata.addProperty("path_display", path);
        return metadata;
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 409, "{\"error_summary\": \"path/not_found/.\", \"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}");
    }

    /**
     * An access token, valid for four hours, for a refresh token it gave out, or for a code of its authorization
     * page whose challenge the PKCE code verifier answers (then with a refresh token: offline access).
     */
    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        JsonObject result = new JsonObject();
        if ("authorization_code".equals(form.get("grant_type"))) {
            String challenge = form.get("code") == null ? null : codes.remove(form.get("code"));
            if (challenge == null || !challenge.equals(challengeOf(form.get("code_verifier")))) {
                send(ex, 400, "{\"error\": \"invalid_grant\", \"error_description\": \"invalid code or code verifier\"}");
                return;
            }
            result.addProperty("refresh_token", authorize());
            result.addProperty("uid", UID);
            result.addProperty("account_id", "dbid:" + UID);
        } else {
            String refresh = form.get("refresh_token");
            if (!"refresh_token".equals(form.get("grant_type")) || refresh == null || !refreshTokens.contains(refresh)) {
                send(ex, 400, "{\"error\": \"invalid_grant\", \"error_description\": \"unknown refresh token\"}");
                return;
            }
        }
        String access = "sl." + UUID.randomUUID();
        accessTokens.add(access);
        result.addProperty("access_token", access);
        result.addProperty("token_type", "bearer");
        result.addProperty("expires_in", 14400);
        send(ex, 200, result.toString());
    }

    /** S256: the verifier's SHA-256, in URL-safe base64 without padding. */
    private static String challengeOf(String verifier) {
        if (verifier == null) return null;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of a form body or a query. */
    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (encoded == null) return form;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.contains(auth.substring("Bearer ".length()))) {
            send(ex, 401, "{\"error_summary\": \"invalid_access_token/.\", \"error\": {\".tag\": \"invalid_access_token\"}}");
            return false;
        }
        return true;
    }

    /** The "path" of a call whose argument is its JSON body. */
    private static String bodyPath(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8))
                .getAsJsonObject().get("path").getAsString();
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
