/*
 * Wraps a java_websocket client connected to the editor, with the API token and device id in the
 * query string. Incoming text is parsed on the client's own thread and then posted to the main
 * looper. There it goes to the listeners registered for its "action", so listeners and the
 * listener map are used only on the main thread. Outgoing maps pass through an optional batch that
 * holds them between batchBegin and batchEnd. Every send needs an open connection; startSocket and
 * stopSocket open and close it.
 */
package com.optimizely.Network;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.optimizely.Optimizely;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The WebSocket to the web editor. Messages both ways are JSON objects with an "action"; each
 * incoming one goes, on the main thread, to every listener added for its action, in order.
 */
public class OptimizelySocket {
    public interface Listener {
        void onMessage(@NonNull JsonObject message);
    }

    /** host:port of the editor; the system property optimizely.editorHost sets it. */
    public static String SOCKET_HOSTNAME = System.getProperty("optimizely.editorHost", "localhost:8025");

    /**
     * Action name to its listeners, in the order they were added.
     */
    private final Map<String, List<Listener>> listeners = new HashMap<>();
    /**
     * Bound to the main looper when the socket object is built, whatever thread builds it.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Optimizely optimizely;
    private final WebSocketClient client;
    /**
     * Null means no batch is open; between batchBegin and batchEnd it holds the JSON text of each
     * sendMap call.
     */
    private List<String> batch;

    public OptimizelySocket(String apiToken, String deviceId, Optimizely optimizely) {
        this.optimizely = optimizely;
        client = new WebSocketClient(URI.create("ws://" + SOCKET_HOSTNAME + "/device?token=" + apiToken + "&deviceId=" + deviceId)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String text) {
                // Parsing happens before the post, so only an already-parsed object crosses over
                // to the main thread.
                final JsonObject message = JsonParser.parseString(text).getAsJsonObject();
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        List<Listener> actionListeners = listeners.get(message.get("action").getAsString());
                        // An action with no listeners is ignored. Every listener for an action
                        // gets the same JsonObject, so a listener that changes it must copy it
                        // first, as RegisterCodeBlockListener does.
                        for (Listener listener : actionListeners == null ? new ArrayList<Listener>() : actionListeners) {
                            listener.onMessage(message);
                        }
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
                // Connection errors are only logged at error level; the socket is not reopened
                // here.
                OptimizelySocket.this.optimizely.verboseLog(true, "OptimizelySocket", "Editor connection error " + e);
            }
        };
    }

    /** A message with one value beside its action. */
    public static @NonNull Map<String, Object> message(@NonNull String action, @NonNull String key, Object value) {
        // A HashMap, so key order in the JSON is not fixed; a key of "action" would overwrite the
        // action. For example, message("view", "view", null) gives a map whose null value Gson's
        // default settings leave out of the JSON.
        Map<String, Object> message = new HashMap<>();
        message.put("action", action);
        message.put(key, value);
        return message;
    }

    public void addListener(@NonNull String action, @NonNull Listener listener) {
        if (!listeners.containsKey(action)) {
            listeners.put(action, new ArrayList<Listener>());
        }
        listeners.get(action).add(listener);
    }

    public void startSocket() {
        // The java_websocket client connects asynchronously, so the socket may still be closed
        // right after this returns.
        client.connect();
    }

    public void stopSocket() {
        client.close();
    }

    public void sendMap(@NonNull Map<String, Object> message) {
        // This is the only path that a batch can hold.
        send(new Gson().toJson(message), true);
    }

    /** Sent at once, even during a batch. */
    public void sendObjectImmediate(@NonNull JsonObject message) {
        send(message.toString(), false);
    }

    /** Messages sent until batchEnd are held and then go out together. */
    public void batchBegin() {
        // Starting a new batch throws away any messages that were held and not yet sent.
        batch = new ArrayList<>();
    }

    public void batchEnd() throws IOException {
        List<String> held = batch;
        // The batch is closed before the loop, so each held message, and anything sent meanwhile,
        // goes straight to the socket.
        batch = null;
        for (String message : held) {
            send(message, false);
        }
    }

    private void send(String message, boolean batched) {
        // Messages are held only when the caller allows batching and a batch is open; otherwise
        // they are sent at once or rejected.
        if (batched && batch != null) {
            batch.add(message);
        } else if (client.isOpen()) {
            client.send(message);
        } else {
            // A message sent while the socket is closed is not queued; the caller gets this
            // exception instead.
            throw new IllegalStateException("The socket to the editor is closed");
        }
    }
}
