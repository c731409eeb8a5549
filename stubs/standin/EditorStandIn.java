package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A stand-in for the web editor, which is not rebuilt: a WebSocket server on loopback that sends
 * each editor message it is given (one JSON object a line on stdin) to the connected devices and
 * prints every message that comes back. Setting: -Dport=8025.
 */
public class EditorStandIn extends WebSocketServer {
    /** Messages from devices, in arrival order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public EditorStandIn(int port) {
        super(new InetSocketAddress("localhost", port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket device, ClientHandshake handshake) {
        System.out.println("device connected: " + handshake.getResourceDescriptor());
    }

    @Override
    public void onMessage(WebSocket device, String message) {
        System.out.println(message);
        received.add(message);
    }

    @Override
    public void onClose(WebSocket device, int code, String reason, boolean remote) {
        System.out.println("device left");
    }

    @Override
    public void onError(WebSocket device, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
        System.out.println("editor stand-in on " + getAddress());
    }

    public static void main(String[] args) throws Exception {
        EditorStandIn editor = new EditorStandIn(Integer.getInteger("port", 8025));
        editor.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            editor.broadcast(line);
        }
        editor.stop();
    }
}
