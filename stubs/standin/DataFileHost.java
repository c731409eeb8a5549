package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A stand-in for the data file's web host: serves one JSON data file from disk on loopback, for
 * every path (the SDK asks for /API_TOKEN.json). Settings: -Dport=8026 -Dfile=stubs/datafile.json.
 */
public class DataFileHost {
    public static HttpServer start(int port, String file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get(file));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.getInteger("port", 8026), System.getProperty("file", "stubs/datafile.json"));
        System.out.println("data file host on localhost:" + Integer.getInteger("port", 8026));
    }
}
