// Stand-in for the Google Drive v3 service (www.googleapis.com: drive/v3/files, upload/drive/v3/files),
// for the app's real Drive client (google-api-services-drive), which can't reach Google here. A plain JDK
// HTTP server on 127.0.0.1 with a free port, run by a test or by the start command (AppStart); the app
// is pointed at rootUrl() through the setting
// "drive_root_url" (SharedPreferences "app_preferences"). It answers the calls the app makes: files.list
// (q, spaces, fields, pageSize, pageToken), files.create (metadata, and resumable uploads with
// appProperties), files.get (metadata, or the content with alt=media) and files.delete. Files are kept in
// the folder as <id>.json (metadata) and <id>.data (content), per account: the bearer token that the
// GoogleAuthUtil stand-in issues names the account.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Files can only be created, read and deleted: there is no files.update, copy, trash, revision or
 * sharing, and a file's metadata never changes after creation. Each request's work runs under this
 * object's lock, so requests are served one at a time, and every list reads all metadata files
 * back from disk.
 */
public final class DriveStandInServer {
    private static final String FILES = "drive/v3/files";
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    private static final String DEFAULT_FILE_FIELDS = "kind,id,name,mimeType";

    private final File folder;
    private final Gson gson = new Gson();
    /**
     * Sessions exist only in memory, so after a restart a PUT to an earlier session's Location
     * gets 404; Drive keeps a resumable session usable for a week.
     */
    private final Map<String, Upload> uploads = new HashMap<>();
    private HttpServer server;

    /** A resumable upload: its metadata and the bytes received so far (in uploads/<id>). */
    private static final class Upload {
        String owner;
        JsonObject metadata;
        String fields;
        String contentType;
        File part;
    }

    private static final class DriveException extends Exception {
        final int code;
        final String reason;

        DriveException(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    public DriveStandInServer(File folder) {
        this.folder = folder;
    }

    public synchronized void start() throws IOException {
        new File(folder, "uploads").mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/" + FILES, this::handle);
        server.createContext("/upload/" + FILES, this::handle);
        server.createContext("/download/" + FILES, this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The root URL for the "drive_root_url" setting, e.g. http://127.0.0.1:40123/ */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The names of the files kept in the folder, for every account, in the order they were made. */
    public synchronized List<String> fileNames() throws IOException {
        List<String> names = new ArrayList<>();
        for (JsonObject file : allFiles()) {
            names.add(file.get("name").getAsString());
        }
        return names;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String owner = owner(exchange);
            String method = exchange.getRequestMethod();
            String id = path.replaceFirst("^/(upload/|download/)?" + FILES + "/?", "");
            synchronized (this) {
                if (path.startsWith("/upload/")) {
                    upload(exchange, method, owner, query);
                } else if (id.isEmpty() && method.equals("GET")) {
                    sendJson(exchange, 200, select(list(owner, query), query.get("fields"),
                            "kind,nextPageToken,incompleteSearch,files(" + DEFAULT_FILE_FIELDS + ")"));
                } else if (id.isEmpty() && method.equals("POST")) {
                    JsonObject file = create(owner, readJson(exchange), null, null);
                    sendJson(exchange, 200, select(file, query.get("fields"), DEFAULT_FILE_FIELDS));
                } else if (!id.isEmpty() && method.equals("GET")) {
                    JsonObject file = find(owner, id);
                    if ("media".equals(query.get("alt"))) {
                        download(exchange, file);
                    } else {
                        sendJson(exchange, 200, select(file, query.get("fields"), DEFAULT_FILE_FIELDS));
                    }
                } else if (!id.isEmpty() && method.equals("DELETE")) {
                    // Only this file is removed; files whose parents name it stay, while Drive
                    // deletes a folder's descendants owned by the user along with it.
                    find(owner, id);
                    Files.deleteIfExists(new File(folder, id + ".data").toPath());
                    Files.delete(new File(folder, id + ".json").toPath());
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    // PATCH (files.update), a POST to a path such as id/copy, and other verbs end
                    // here with 405, where Drive serves them.
                    throw new DriveException(405, "methodNotAllowed", "Method not allowed: " + method + " " + path);
                }
            }
        } catch (DriveException e) {
            sendError(exchange, e.code, e.reason, e.getMessage());
        } catch (RuntimeException e) {
            sendError(exchange, 400, "badRequest", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /** The account the bearer token was issued for. */
    private String owner(HttpExchange exchange) throws DriveException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer standin-")) {
            try {
                return new String(Base64.getUrlDecoder().decode(auth.substring("Bearer standin-".length())),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                // an unreadable token is an invalid one
            }
        }
        throw new DriveException(401, "authError", "Invalid Credentials");
    }

    /**
     * The spaces parameter is never read, so a list meant for appDataFolder also returns files
     * kept elsewhere unless q filters by parent.
     */
    private JsonObject list(String owner, Map<String, String> query) throws IOException, DriveException {
        List<String[]> terms = parseQ(query.get("q"));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject file : allFiles()) {
            if (owner.equals(file.get("owner").getAsString()) && matches(file, terms)) {
                matching.add(file);
            }
        }
        int pageSize = query.containsKey("pageSize") ? Math.min(Integer.parseInt(query.get("pageSize")), 1000) : 100;
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int to = Math.min(from + pageSize, matching.size());
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        if (to < matching.size()) {
            // Unlike Drive's opaque tokens, the token is the index of the next match: with 250
            // matches and pageSize 100, the first page gives "100", the second "200", and the last
            // none.
            result.addProperty("nextPageToken", String.valueOf(to));
        }
        result.addProperty("incompleteSearch", false);
        JsonArray files = new JsonArray();
        for (JsonObject file : matching.subList(Math.min(from, to), to)) {
            files.add(file);
        }
        result.add("files", files);
        return result;
    }

    /** Terms of a query joined by "and": {field, op, value} for "field = 'v'", "field != 'v'", "'v' in parents". */
    private static List<String[]> parseQ(String q) throws DriveException {
        List<String[]> terms = new ArrayList<>();
        if (q == null || q.trim().isEmpty()) {
            return terms;
        }
        // Only terms joined by and are understood; or, not, parentheses, contains and fields other
        // than mimeType, name and trashed give 400 here, though Drive accepts them.
        for (String term : q.trim().split("(?i)\\s+and\\s+")) {
            java.util.regex.Matcher in = java.util.regex.Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents").matcher(term.trim());
            java.util.regex.Matcher cmp = java.util.regex.Pattern
                    .compile("(mimeType|name|trashed)\\s*(!=|=)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false))").matcher(term.trim());
            if (in.matches()) {
                terms.add(new String[]{"parents", "in", in.group(1).replaceAll("\\\\(.)", "$1")});
            } else if (cmp.matches()) {
                String value = cmp.group(3) != null ? cmp.group(3).replaceAll("\\\\(.)", "$1") : cmp.group(4);
                terms.add(new String[]{cmp.group(1), cmp.group(2), value});
            } else {
                throw new DriveException(400, "invalid", "Invalid Value: q");
            }
        }
        return terms;
    }

    private static boolean matches(JsonObject file, List<String[]> terms) {
        for (String[] term : terms) {
            boolean match;
            if (term[1].equals("in")) {
                // A file created without parents has none here, so 'root' in parents never matches
                // it, while Drive places such a file in the root of My Drive.
                match = file.has("parents") && file.getAsJsonArray("parents").contains(new com.google.gson.JsonPrimitive(term[2]));
            } else {
                // Nothing is ever trashed, so trashed = false matches every file and trashed =
                // true matches none.
                String value = term[0].equals("trashed") ? "false" : file.get(term[0]).getAsString();
                match = value.equals(term[2]) == term[1].equals("=");
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    private JsonObject create(String owner, JsonObject metadata, File content, String contentType) throws IOException {
        String now = rfc3339(new Date());
        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        file.addProperty("name", metadata.has("name") ? metadata.get("name").getAsString() : "Untitled");
        String mimeType = metadata.has("mimeType") ? metadata.get("mimeType").getAsString()
                : contentType != null ? contentType : "application/octet-stream";
        file.addProperty("mimeType", mimeType);
        for (String key : new String[]{"description", "parents", "appProperties", "properties"}) {
            if (metadata.has(key)) {
                file.add(key, metadata.get(key));
            }
        }
        file.addProperty("createdTime", now);
        file.addProperty("modifiedTime", now);
        file.addProperty("owner", owner);
        String id = file.get("id").getAsString();
        if (content != null) {
            file.addProperty("size", String.valueOf(content.length()));
            Files.move(content.toPath(), new File(folder, id + ".data").toPath());
        }
        Files.write(new File(folder, id + ".json").toPath(), gson.toJson(file).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Resumable upload: POST ?uploadType=resumable starts one, each PUT to its Location adds a chunk. */
    private void upload(HttpExchange exchange, String method, String owner, Map<String, String> query)
            throws IOException, DriveException {
        // Only resumable uploads are taken: uploadType=media or multipart, which Drive accepts,
        // gets 400 here.
        if (!"resumable".equals(query.get("uploadType"))) {
            throw new DriveException(400, "badRequest", "Unsupported uploadType: " + query.get("uploadType"));
        }
        if (method.equals("POST")) {
            Upload upload = new Upload();
            upload.owner = owner;
            upload.metadata = readJson(exchange);
            upload.fields = query.get("fields");
            upload.contentType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
            String uploadId = UUID.randomUUID().toString().replace("-", "");
            upload.part = new File(new File(folder, "uploads"), uploadId);
            Files.write(upload.part.toPath(), new byte[0]);
            uploads.put(uploadId, upload);
            exchange.getResponseHeaders().add("Location",
                    rootUrl() + "upload/" + FILES + "?uploadType=resumable&upload_id=" + uploadId);
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        Upload upload = uploads.get(query.get("upload_id"));
        if (!method.equals("PUT") || upload == null || !upload.owner.equals(owner)) {
            throw new DriveException(404, "notFound", "Upload not found: " + query.get("upload_id"));
        }
        // Content-Range: "bytes first-last/total", "bytes first-last/*" or "bytes */total"
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        byte[] chunk = readBody(exchange);
        long received = upload.part.length();
        long total = -1;
        if (range != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes (?:(\\d+)-\\d+|\\*)/(\\d+|\\*)").matcher(range.trim());
            if (!m.matches() || (m.group(1) != null && Long.parseLong(m.group(1)) != received)) {
                throw new DriveException(400, "badContentRange", "Bad Content-Range: " + range);
            }
            total = m.group(2).equals("*") ? -1 : Long.parseLong(m.group(2));
        } else {
            total = chunk.length;
        }
        Files.write(upload.part.toPath(), chunk, StandardOpenOption.APPEND);
        received += chunk.length;
        if (total < 0 || received < total) {
            if (received > 0) {
                exchange.getResponseHeaders().add("Range", "bytes=0-" + (received - 1));
            }
            exchange.sendResponseHeaders(308, -1);
            return;
        }
        uploads.values().remove(upload);
        String contentType = upload.contentType != null ? upload.contentType
                : exchange.getRequestHeaders().getFirst("Content-Type");
        JsonObject file = create(owner, upload.metadata, upload.part, contentType);
        sendJson(exchange, 200, select(file, upload.fields, DEFAULT_FILE_FIELDS));
    }

    /** The content, whole or the part a "Range: bytes=first-last" header asks for. */
    private void download(HttpExchange exchange, JsonObject file) throws IOException, DriveException {
        File data = new File(folder, file.get("id").getAsString() + ".data");
        if (!data.exists()) {
            throw new DriveException(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
        }
        byte[] bytes = Files.readAllBytes(data.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().add("Content-Type", file.get("mimeType").getAsString());
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)")
                .matcher(range == null ? "" : range.trim());
        if (m.matches() && bytes.length > 0) {
            // A start past the end is clamped instead of refused: Range bytes=50- on 10 bytes
            // answers 206 with byte 9 alone, where HTTP range rules call for 416.
            int first = (int) Math.min(Long.parseLong(m.group(1)), bytes.length - 1);
            int last = m.group(2).isEmpty() ? bytes.length - 1 : (int) Math.min(Long.parseLong(m.group(2)), bytes.length - 1);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
            send(exchange, 206, java.util.Arrays.copyOfRange(bytes, first, last + 1));
        } else {
            send(exchange, 200, bytes);
        }
    }

    private JsonObject find(String owner, String id) throws IOException, DriveException {
        File meta = new File(folder, id + ".json");
        if (meta.exists()) {
            JsonObject file = JsonParser.parseString(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            if (owner.equals(file.get("owner").getAsString())) {
                return file;
            }
        }
        throw new DriveException(404, "notFound", "File not found: " + id + ".");
    }

    private List<JsonObject> allFiles() throws IOException {
        List<JsonObject> files = new ArrayList<>();
        File[] metas = folder.listFiles((dir, name) -> name.endsWith(".json"));
        if (metas != null) {
            for (File meta : metas) {
                files.add(JsonParser.parseString(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }
        files.sort((a, b) -> a.get("createdTime").getAsString().compareTo(b.get("createdTime").getAsString()));
        return files;
    }

    /** The part of a resource that a "fields" selector (e.g. "nextPageToken, files(id, name)") asks for. */
    private static JsonObject select(JsonObject resource, String fields, String defaultFields) {
        String selector = fields == null || fields.trim().isEmpty() ? defaultFields : fields;
        return apply(resource, parseFields(selector.replace(" ", ""), new int[]{0}));
    }

    private static Map<String, Map<String, ?>> parseFields(String s, int[] pos) {
        Map<String, Map<String, ?>> selection = new LinkedHashMap<>();
        StringBuilder name = new StringBuilder();
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]++);
            if (c == '(') {
                selection.put(name.toString(), parseFields(s, pos));
                name.setLength(0);
            } else if (c == ')') {
                break;
            } else if (c == ',') {
                if (name.length() > 0) {
                    selection.put(name.toString(), null);
                }
                name.setLength(0);
            } else {
                name.append(c);
            }
        }
        if (name.length() > 0) {
            selection.put(name.toString(), null);
        }
        return selection;
    }

    @SuppressWarnings("unchecked")
    private static JsonObject apply(JsonObject resource, Map<String, Map<String, ?>> selection) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : resource.entrySet()) {
            if (entry.getKey().equals("owner") || !(selection.containsKey(entry.getKey()) || selection.containsKey("*"))) {
                continue;
            }
            Map<String, Map<String, ?>> sub = (Map<String, Map<String, ?>>) selection.get(entry.getKey());
            JsonElement value = entry.getValue();
            if (sub != null && value.isJsonArray()) {
                JsonArray items = new JsonArray();
                for (JsonElement item : value.getAsJsonArray()) {
                    items.add(item.isJsonObject() ? apply(item.getAsJsonObject(), sub) : item);
                }
                value = items;
            } else if (sub != null && value.isJsonObject()) {
                value = apply(value.getAsJsonObject(), sub);
            }
            out.add(entry.getKey(), value);
        }
        return out;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        String body = new String(readBody(exchange), StandardCharsets.UTF_8);
        return body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static String rfc3339(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private void sendJson(HttpExchange exchange, int code, JsonObject body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        send(exchange, code, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void sendError(HttpExchange exchange, int code, String reason, String message) throws IOException {
        JsonObject error = new JsonObject();
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "global");
        detail.addProperty("reason", reason);
        detail.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", errors);
        JsonObject body = new JsonObject();
        body.add("error", error);
        sendJson(exchange, code, body);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
