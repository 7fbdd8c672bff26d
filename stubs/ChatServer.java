/*
 * Stand-in for an OpenAI-compatible chat-completions server, for tests and local tries: no vision
 * model can run here. It is not the real service and knows nothing of images beyond their bytes.
 *
 *   java stubs/ChatServer.java PORT KEY      (listens on 127.0.0.1)
 *
 * POST .../chat/completions with "Authorization: Bearer KEY":
 *   - no image in the request: a short text reply naming the requested model;
 *   - an image (a base64 data URL): one action JSON as the message content. The same image bytes
 *     as the previous request's (the screen did not change) answer {"action":"done"}; any other
 *     image answers a tap at the centre, with a reason naming the model and the image's size.
 * A missing or wrong key answers 401 with an OpenAI-style error body.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {
    private static final Pattern MODEL = Pattern.compile("\"model\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    // JSON writers may escape '/' as "\/", in the media type and inside the base64 text alike.
    private static final Pattern IMAGE = Pattern.compile("data:image\\\\?/[a-z]+;base64,([A-Za-z0-9+/=\\\\]+)");

    private final String key;
    private byte[] lastImage;

    private ChatServer(String key) {
        this.key = key;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("ChatServer on http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one) and returns it running. */
    public static HttpServer start(int port, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ChatServer chat = new ChatServer(key);
        server.createContext("/", chat::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/chat/completions")) {
            send(ex, 404, error("Unknown request: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), "invalid_request_error", "not_found"));
            return;
        }
        if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, error("Incorrect API key provided.", "invalid_request_error", "invalid_api_key"));
            return;
        }
        Matcher m = MODEL.matcher(body);
        // A request without a model field is answered here as model "unknown". The real OpenAI
        // service rejects a missing model with a 400 error.
        String model = m.find() ? m.group(1) : "unknown";
        Matcher image = IMAGE.matcher(body);
        String content;
        if (!image.find()) {
            content = "Hello from " + model + ".";
        } else {
            byte[] bytes = Base64.getDecoder().decode(image.group(1).replace("\\", ""));
            if (Arrays.equals(bytes, lastImage)) {
                content = "{\"action\":\"done\",\"reason\":\"The screen did not change since the last step.\"}";
            } else {
                content = "{\"action\":\"tap\",\"x\":0.5,\"y\":0.5,\"reason\":\"" + model + " saw an image of " + bytes.length + " bytes.\"}";
            }
            lastImage = bytes;
        }
        send(ex, 200, "{\"id\":\"chatcmpl-stub\",\"object\":\"chat.completion\",\"model\":" + quote(model)
            + ",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":" + quote(content)
            + "},\"finish_reason\":\"stop\"}]}");
    }

    private static String error(String message, String type, String code) {
        return "{\"error\":{\"message\":" + quote(message) + ",\"type\":" + quote(type) + ",\"code\":" + quote(code) + "}}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
