// Stands in for the app's backend hosts (no_auth.php, send.php, retrieve.php, uploader.php and the
// media files they hand out): one HTTP server on 127.0.0.1 that speaks the app's request envelope.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    private static final String API = "/v2/apis/learning/mobile/";
    // the constant of SecureDataCommunication
    private static final String PASSWORD = "YOUR_ENCRYPTION_PASSWORD";
    private static final Pattern SIZE_PREFIX = Pattern.compile("(50|150|300|700)_(?=media_|image_)");

    private final Path mediaDir = Paths.get("stubs/server/media");
    private final Path uploadDir;
    private final Backend backend;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public BackendServer(int port) {
        try {
            uploadDir = Files.createTempDirectory("stubserver-uploads");
            backend = new Backend(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/catalogue.json")), UTF_8)), uploadDir);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json: " + e.getMessage(), e);
        }
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        for (File file : uploadDir.toFile().listFiles()) file.delete();
        uploadDir.toFile().delete();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        server.start();
        System.out.println("Backend listening on http://127.0.0.1:" + server.port() + " (run the app with -Dchatflix.server=http://127.0.0.1:" + server.port() + ")");
    }

    /** The envelope SecureDataCommunication.encrypt writes: Base64(random.suckers.RNCryptor-Base64.suckers.random). */
    public static String seal(JSONObject json) throws Exception {
        String crypted = Base64.getEncoder().encodeToString(new AES256JNCryptor().encryptData(json.toString().getBytes(UTF_8), PASSWORD.toCharArray()));
        Random random = new Random();
        return Base64.getEncoder().encodeToString((random.nextInt(99999) + ".suckers." + crypted + ".suckers." + random.nextInt(99999)).getBytes(UTF_8));
    }

    /** Reads an envelope; the app's Base64 wraps lines, so both layers are read as MIME Base64. */
    public static JSONObject open(String token) throws Exception {
        String crypted = new String(Base64.getMimeDecoder().decode(token), UTF_8).split("\\.suckers\\.")[1];
        return new JSONObject(new String(new AES256JNCryptor().decryptData(Base64.getMimeDecoder().decode(crypted), PASSWORD.toCharArray()), UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/media/")) {
                serveMedia(exchange, path.substring("/media/".length()));
            } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/v2/uploader.php")) {
                JSONObject answer = backend.upload(fields(exchange.getRequestURI().getRawQuery()).get("f"), form(exchange));
                reply(exchange, (JSONObject) absolute(answer, base));
            } else if ("POST".equals(exchange.getRequestMethod()) && (path.equals(API + "no_auth.php") || path.equals(API + "send.php") || path.equals(API + "retrieve.php"))) {
                JSONObject answer;
                try {
                    answer = backend.call(open(form(exchange).get("token")));
                } catch (Exception e) {
                    answer = Backend.error("Requisição inválida: " + e.getMessage());
                }
                reply(exchange, new JSONObject().put("token", seal((JSONObject) absolute(answer, base))));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** Media paths in replies are kept as "/media/name" and made absolute for the host asked. */
    private static Object absolute(Object value, String base) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value, copy = new JSONObject();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, absolute(object.get(key), base));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value, copy = new JSONArray();
            for (int i = 0; i < array.length(); i++) copy.put(absolute(array.get(i), base));
            return copy;
        }
        return value instanceof String && ((String) value).startsWith("/media/") ? base + value : value;
    }

    private static void reply(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Fields of a form post, url-encoded or multipart/form-data. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/form-data")) return fields(new String(body, ISO_8859_1));
        Map<String, String> fields = new HashMap<>();
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            fields.put(name.group(1), new String(part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1), UTF_8));
        }
        return fields;
    }

    private static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return fields;
    }

    /** A catalogue file or an assembled upload; the 50_/150_/300_/700_ sizes are the same file. */
    private void serveMedia(HttpExchange exchange, String name) throws IOException {
        Path file = name.matches("[\\w.-]+") ? find(name) : null;
        if (file == null && name.matches("[\\w.-]+")) file = find(SIZE_PREFIX.matcher(name).replaceFirst(""));
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        Map<String, String> types = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "mp4", "video/mp4", "m4a", "audio/mp4", "mp3", "audio/mpeg");
        exchange.getResponseHeaders().set("Content-Type", types.getOrDefault(extension, "application/octet-stream"));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int from = 0, to = data.length - 1, status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] bounds = range.substring(6).split("-", 2);
            from = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) to = Math.min(to, Integer.parseInt(bounds[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            status = 206;
        }
        exchange.sendResponseHeaders(status, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, to - from + 1);
        }
    }

    private Path find(String name) {
        for (Path dir : new Path[]{mediaDir, uploadDir}) {
            if (Files.isRegularFile(dir.resolve(name))) return dir.resolve(name);
        }
        return null;
    }
}
