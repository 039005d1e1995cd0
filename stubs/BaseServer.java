/*
 * Stand-in for the maker's download server, which cannot be had: serves the files of one folder
 * over HTTP on localhost, with "Range: bytes=N-" for resumed downloads.
 * Run: java stubs/BaseServer.java PORT DIR
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Answers each request with the file of that name from the given folder, ignoring the path's
 * folders; a "Range: bytes=N-" header gives 206 and the bytes from N on.
 */
public class BaseServer {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            File file = new File(dir, new File(exchange.getRequestURI().getPath()).getName());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (range != null) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(Arrays.copyOfRange(data, from, data.length));
            }
        });
        server.start();
        System.out.println("Serving " + dir + " on http://localhost:" + args[0] + "/");
    }
}
