package com.sellerio.stubserver;

import com.sellerio.stubserver.ServerState.StoredObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoWSD;

/**
 * Stands in for the app's three servers, all on one localhost port: the chat backend (a WebSocket,
 * {@link BackendSocket}), the REST API (paths under /api/, {@link RestApi}) and the S3-style file
 * storage (any other path: a presigned PUT stores the body, a plain GET returns it). Their state
 * is a {@link ServerState}.
 * <p>
 * {@link #begin()} sets the system property {@value #PROPERTY} to this server's base URL
 * (http://127.0.0.1:PORT); the app builds its server addresses from that property.
 * Start it alone with {@code java com.sellerio.stubserver.StubServer [port]}.
 */
public class StubServer extends NanoWSD {

    public static final String PROPERTY = "sellerio.server";

    private final ServerState state;
    private final RestApi restApi;

    /** Port 0 takes any free port. */
    public StubServer(int port) {
        this(port, new ServerState());
    }

    public StubServer(int port, ServerState state) {
        super("127.0.0.1", port);
        this.state = state;
        this.restApi = new RestApi(state);
    }

    /** Starts listening (no read timeout, for long-lived sockets) and points the app here. */
    public StubServer begin() throws IOException {
        start(0, true);
        System.setProperty(PROPERTY, getUrl());
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    public ServerState getState() {
        return state;
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new BackendSocket(handshake, state);
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        try {
            byte[] body = readBody(session);
            String method = session.getMethod().name();
            String uri = session.getUri();
            if (uri.startsWith("/api/")) {
                Map<String, String> query = new HashMap<>();
                for (Map.Entry<String, java.util.List<String>> entry : session.getParameters().entrySet()) {
                    query.put(entry.getKey(), entry.getValue().get(0));
                }
                BackendSocket.Reply reply = restApi.serve(method, uri, session.getHeaders(), query, new String(body, "UTF-8"));
                String text = reply.body != null ? reply.body.toString() : "";
                return newFixedLengthResponse(status(reply.status), "application/json; charset=utf-8", text);
            }
            synchronized (state) {
                if ("PUT".equals(method)) {
                    state.objects.put(uri, new StoredObject(body, session.getHeaders().get("content-type")));
                    return newFixedLengthResponse(status(200), "text/plain", "");
                }
                StoredObject object = state.objects.get(uri);
                if ("GET".equals(method) && object != null) {
                    String type = object.contentType != null ? object.contentType : "application/octet-stream";
                    return newFixedLengthResponse(status(200), type, new ByteArrayInputStream(object.data), object.data.length);
                }
            }
            return newFixedLengthResponse(status(404), "text/plain", "not found");
        } catch (IOException e) {
            return newFixedLengthResponse(status(500), "text/plain", String.valueOf(e));
        }
    }

    private static byte[] readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        int remaining = length != null ? Integer.parseInt(length) : 0;
        InputStream in = session.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (remaining > 0) {
            int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                break;
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    private static Response.IStatus status(final int code) {
        return new Response.IStatus() {
            @Override
            public String getDescription() {
                return code + " " + (code < 300 ? "OK" : "Error");
            }

            @Override
            public int getRequestStatus() {
                return code;
            }
        };
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).begin();
        System.out.println(PROPERTY + "=" + server.getUrl());
        Thread.currentThread().join();
    }
}
