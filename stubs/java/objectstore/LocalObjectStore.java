package objectstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the OSS object store, for runs and tests: an HTTP server on 127.0.0.1 that speaks enough of
 * the OSS REST API for the client's putObject and getObject. Objects live in memory under
 * "bucket/key", the request path (the client puts the bucket first in the path for an address
 * endpoint). Signatures are not checked. For a run:
 * java -cp target/classes objectstore.LocalObjectStore 9000, then start the app with
 * -Doss.endpoint=http://127.0.0.1:9000.
 */
public class LocalObjectStore {
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        System.out.println("object store at " + new LocalObjectStore(Integer.parseInt(args[0])).endpoint());
    }

    public LocalObjectStore(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The endpoint to give OssConfig. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void put(String bucket, String key, byte[] data) {
        objects.put(bucket + "/" + key, data);
    }

    public byte[] get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").substring(1);
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method)) {
            objects.put(name, exchange.getRequestBody().readAllBytes());
            reply(exchange, 200, new byte[0]);
        } else if ("GET".equals(method) && objects.containsKey(name)) {
            reply(exchange, 200, objects.get(name));
        } else {
            String error = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message><RequestId>0</RequestId></Error>";
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            reply(exchange, 404, error.getBytes("UTF-8"));
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
