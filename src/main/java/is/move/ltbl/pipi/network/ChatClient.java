/*
 * Keeps one MessagePack-over-TCP connection to a chat server alive, with the Handler supplying
 * sockets and receiving events. processIncomingPackets runs on its own thread. It asks the handler
 * for a socket, writes a 0 handshake and calls onConnect. It then reads packets and passes each to
 * onMessage until the connection fails, and reconnects after that. Other threads send through the
 * shared packer with sendPacket and stop the loop with shutdown. restart and doShutdown are
 * synchronized, so the connection fields and the shutdownRequested flag change together.
 */
package is.move.ltbl.pipi.network;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.msgpack.MessagePackObject;
import org.msgpack.Packer;
import org.msgpack.Unpacker;

/**
 * ChatClient implements a socket client who communicates using MessagePack format wrapped TCP socket connections.
 */
public class ChatClient {
    /**
     * Values for the int that opens each packet; nothing in this class checks them, so their
     * meaning rests with the handler and the server.
     */
    public static final int OK = 0;
    public static final int ERROR = 1;
    public static final int FATAL = 2;
    public static final int SUBSCRIBE = 10;
    public static final int SWITCH = 20;
    public static final int WHO = 21;
    public static final int WHOLINE = 22;
    public static final int USERSWITCH = 23;
    public static final int USERJOIN = 24;
    public static final int USERQUIT = 25;
    public static final int COMMENT = 30;
    public static final int USERCOMMENT = 31;
    public static final int USERLIKE = 32;
    public static final int USERFEED = 33;
    private static final String TAG = "ChatClient";
    protected Handler handler;
    /**
     * Set by doShutdown and read under the lock after an IOException, to decide between returning
     * and reconnecting.
     */
    protected boolean shutdownRequested = false;
    protected volatile Socket conn = null;
    protected OutputStream connstream = null;
    /**
     * A null packer means there is no live connection; sendPacket reports this as an IOException.
     */
    protected Packer packer = null;
    
    public ChatClient(Handler handler) {
        this.handler = handler;
    }
    
    /**
     * Every new connection first receives a packed 0, before onConnect runs and before any packet
     * from sendPacket.
     */
    protected synchronized void restart(Socket socket) throws IOException {
        conn = socket;
        connstream = conn.getOutputStream();
        packer = new Packer(connstream);
        packer.pack(0);
    }
    
    /**
     * Blocks the calling thread; it returns only on an interruption or after shutdown() has been
     * requested.
     */
    public void processIncomingPackets() {
        Random rng = new Random();
        // A lost established connection reconnects at once with a fresh retry count;
        // failed connection attempts back off with a growing random delay.
        while (true) {
            int retry = 1;
            reconnecting: 
                while (true) {
                    Log.d(TAG, "starting reconnection attempt #" + retry);
                    attempt: {
                        try {
                            Socket newconn = handler.getSocket();
                            // A null socket counts as a failed attempt and goes straight to the
                            // backoff sleep, with no onShutdown call.
                            if (newconn == null) break attempt;
                            restart(newconn);
                        } catch (InterruptedIOException e) {
                            Log.e(TAG, "connection interrupted", e);
                            doShutdown(false);
                            return;
                        } catch (IOException e) {
                            synchronized (this) {
                                Log.e(TAG, "connection error" + (shutdownRequested ? " and returning..." : ""), e);
                                // shutdown() closes the socket while holding this lock, so when
                                // the flag is seen here the failure was requested and the thread
                                // stops.
                                if (shutdownRequested) return;
                            }
                            doShutdown(false);
                            break attempt;
                        }
                        
                        Log.d(TAG, "start receiving incoming packets");
                        try {
                            handler.onConnect(this);
                            // One Unpacker per connection reads the stream in sequence.
                            Unpacker unpacker = new Unpacker(conn.getInputStream());
                            
                            while (true) {
                                Log.v(TAG, "reading packets...");
                                // A packet is an int type followed by one byte array holding the
                                // packed arguments in a row. sendPacket(COMMENT, {"hi", 5})
                                // arrives as cmd 30 with two args.
                                int cmd = unpacker.unpackInt();
                                InputStream argsStream = new ByteArrayInputStream(unpacker.unpackByteArray());
                                Unpacker argsUnpacker = new Unpacker(argsStream);
                                List<MessagePackObject> args = new ArrayList<MessagePackObject>();
                                for (MessagePackObject arg : argsUnpacker)
                                    args.add(arg);
                                if (handler != null)
                                    handler.onMessage(this, cmd, args.toArray(new MessagePackObject[0]));
                            }
                        } catch (InterruptedIOException e) {
                            Log.e(TAG, "connection interrupted", e);
                            doShutdown(false);
                            return;
                        } catch (IOException e) {
                            synchronized (this) {
                                Log.e(TAG, "connection error" + (shutdownRequested ? " and returning..." : ""), e);
                                if (shutdownRequested) return;
                            }
                            // doShutdown(false) fires onShutdown with requested false before the
                            // reconnect, and it clears shutdownRequested.
                            doShutdown(false);
                            break reconnecting;
                        }
                    }
                    
                    // The delay is a random 1 to 2^min(retry,15) units of 100 ms. Retry 1 gives
                    // 100 or 200 ms, retry 3 gives 100–800 ms, and from retry 15 on it is at most
                    // 3,276,800 ms.
                    long wait = (rng.nextInt(1 << Math.min(retry, 15)) + 1) * 100;
                    Log.w(TAG, "reconnection attempt #" + retry + " failed, will sleep for " + wait + "ms");
                    
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        // Interruption during the sleep returns at once; no connection is open at
                        // this point.
                        Log.e(TAG, "connection interrupted", e);
                        return;
                    }
                    
                    retry += 1;
                }
        }
    }
    
    /**
     * Not synchronized: the packer is read once into a local, so a concurrent doShutdown cannot
     * null it mid-send, though writes to the closed socket then fail. Empty args send an empty
     * byte array, which the reader turns into zero args.
     */
    public void sendPacket(int type, Object[] args) throws IOException {
        Packer packer = this.packer;
        if (packer == null) 
            throw new IOException("reconnection in progress");
        
        Log.v(TAG, "writing a packet...");
        packer.pack(type);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Packer argsPacker = new Packer(os);
        for (Object arg : args)
            argsPacker.pack(arg);
        packer.pack(os.toByteArray());
    }
    
    /**
     * Both stream directions are shut before close, and their errors are ignored. The fields are
     * nulled even when conn was already null.
     */
    protected synchronized void doShutdown(boolean requested) {
        shutdownRequested = requested;
        
        if (conn != null) {
            try {
                conn.shutdownInput();
                conn.shutdownOutput();
            } catch (IOException e) {}
            try {
                conn.close();
            } catch (IOException e) {}
            // onShutdown runs whenever a connection existed, even one already broken.
            handler.onShutdown(this, requested);
        }
        
        conn = null;
        connstream = null;
        packer = null;
    }
    
    /**
     * The flag is set and the socket closed under one lock. The reader, blocked on the socket,
     * gets an IOException, sees the flag and returns instead of reconnecting.
     */
    public void shutdown() {
        doShutdown(true);
    }
    
    /**
     * getSocket is called once per connection attempt, and null means try again later. onConnect
     * runs after the handshake and before reading. onMessage runs once per packet on the reader
     * thread.
     */
    public interface Handler {
        Socket getSocket() throws IOException;
        void onConnect(ChatClient client) throws IOException;
        void onMessage(ChatClient client, int type, MessagePackObject[] args) throws IOException;
        void onShutdown(ChatClient client, boolean requested);
    }
}
