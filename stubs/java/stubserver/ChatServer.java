// Stand-in replacement for the app's backend (in memory, for tests and local runs):
// the MessagePack chat socket (SUBSCRIBE, COMMENT, OK, ERROR, USERCOMMENT, USERFEED).
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueType;

final class ChatServer {
    static final int OK = 0, ERROR = 1, SUBSCRIBE = 10, COMMENT = 30, USERCOMMENT = 31, USERFEED = 33;
    /** Old-spec raw only: no str8, and strings are written as raw headers + payload. */
    private static final MessagePack.PackerConfig PACKER = new MessagePack.PackerConfig().withStr8FormatSupport(false);

    /** One client connection; writes go through its own single thread, so they never interleave. */
    final class Conn {
        final Socket socket;
        final ExecutorService writer = Executors.newSingleThreadExecutor(StubServer::daemon);
        volatile String uid, token, room, base;
        Conn(Socket socket) { this.socket = socket; }

        void send(int type, Object... args) {
            byte[] packet = packet(type, args);
            try {
                writer.execute(() -> {
                    try {
                        OutputStream out = socket.getOutputStream();
                        out.write(packet);
                        out.flush();
                    } catch (IOException e) {
                        close();
                    }
                });
            } catch (java.util.concurrent.RejectedExecutionException e) {
                // connection already closed
            }
        }

        void close() {
            conns.remove(this);
            writer.shutdown();
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    private final StubServer server;
    private final ServerSocket listener;
    private final Set<Conn> conns = new CopyOnWriteArraySet<>();

    ChatServer(StubServer server, int port) throws IOException {
        this.server = server;
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        StubServer.daemon(this::acceptLoop).start();
    }

    int getPort() { return listener.getLocalPort(); }

    void stop() {
        try { listener.close(); } catch (IOException ignored) { }
        for (Conn c : conns) c.close();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Conn c = new Conn(listener.accept());
                conns.add(c);
                StubServer.daemon(() -> readLoop(c)).start();
            } catch (IOException e) {
                if (listener.isClosed()) return;
            }
        }
    }

    private void readLoop(Conn c) {
        try (MessageUnpacker in = MessagePack.newDefaultUnpacker(c.socket.getInputStream())) {
            if (!in.hasNext()) return;
            in.skipValue(); // the leading int 0
            while (in.hasNext()) {
                int type = in.unpackInt();
                MessageFormat f = in.getNextFormat();
                int n;
                if (f.getValueType() == ValueType.STRING) n = in.unpackRawStringHeader();
                else if (f.getValueType() == ValueType.BINARY) n = in.unpackBinaryHeader();
                else {
                    in.skipValue();
                    c.send(ERROR, "bad-request", "The packet arguments must be a raw byte array.");
                    continue;
                }
                handle(c, type, args(in.readPayload(n)));
            }
        } catch (IOException e) {
            // disconnect: the subscription ends
        } catch (RuntimeException e) {
            server.log("chat: closing a connection after a bad packet: " + e);
        } finally {
            c.close();
        }
    }

    private static List<String> args(byte[] blob) throws IOException {
        List<String> out = new ArrayList<>();
        try (MessageUnpacker u = MessagePack.newDefaultUnpacker(blob)) {
            while (u.hasNext()) {
                Value v = u.unpackValue();
                if (v.isRawValue()) out.add(new String(v.asRawValue().asByteArray(), StandardCharsets.UTF_8));
                else if (v.isNilValue()) out.add(null);
                else out.add(v.toString());
            }
        }
        return out;
    }

    private void handle(Conn c, int type, List<String> args) {
        Store store = server.store;
        try {
            synchronized (store) {
                if (type == SUBSCRIBE) {
                    if (args.size() < 2 || args.get(0) == null) throw ApiError.bad("SUBSCRIBE needs a room and a token.");
                    String uid = store.subscribe(args.get(0), args.get(1));
                    String base = store.baseFor(args.get(1));
                    c.uid = uid;
                    c.token = args.get(1);
                    c.base = base != null ? base : "http://127.0.0.1:" + server.getPort() + StubServer.PREFIX;
                    c.room = args.get(0);
                    server.log("chat: " + uid + " subscribed to " + c.room);
                    c.send(OK);
                } else if (type == COMMENT) {
                    if (args.size() < 2 || args.get(0) == null) throw ApiError.bad("A comment needs a photo id and a text.");
                    store.socketComment(c.token, c.room, args.get(0), args.get(1));
                } else {
                    throw ApiError.bad("unknown packet");
                }
            }
        } catch (ApiError e) {
            c.send(ERROR, e.code, e.getMessage());
        } catch (RuntimeException e) {
            server.log("chat: internal error " + e);
            c.send(ERROR, "internal-error", "The server failed unexpectedly.");
        }
    }

    /** Sends to every connection subscribed to gid; args are built per receiving user and URL base. */
    void sendToRoom(String gid, int type, BiFunction<String, String, Object[]> args) {
        for (Conn c : conns) {
            if (!gid.equals(c.room)) continue;
            Object[] a = args.apply(c.uid, c.base);
            if (a != null) c.send(type, a);
        }
    }

    /** Ends subscriptions: of uid (null = anyone) to gid (null = any room). */
    void unbind(String gid, String uid) {
        for (Conn c : conns) {
            if ((gid == null || gid.equals(c.room)) && (uid == null || uid.equals(c.uid))) c.room = null;
        }
    }

    static byte[] packet(int type, Object... args) {
        try (MessageBufferPacker blob = PACKER.newBufferPacker(); MessageBufferPacker out = PACKER.newBufferPacker()) {
            for (Object a : args) {
                if (a instanceof Number) blob.packLong(((Number) a).longValue());
                else raw(blob, String.valueOf(a).getBytes(StandardCharsets.UTF_8));
            }
            out.packInt(type);
            raw(out, blob.toByteArray());
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void raw(MessageBufferPacker p, byte[] b) throws IOException {
        p.packRawStringHeader(b.length);
        p.writePayload(b);
    }
}
