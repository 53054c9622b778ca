/*
 * Keeps one connection to an alarm panel and turns each command into one frame and one callback.
 * connect opens the socket on a single worker thread, then on the main thread opened wraps it in a
 * Connection whose reader thread posts each incoming frame back, sends the login, and arms a login
 * timer. An accepted login starts a status poll every two seconds. Each command gets a two-digit
 * id; commands that expect an answer are recorded in mPending, and either the matching reply or
 * the time-out timer removes them first and reports. A generation counter, raised by connect and
 * by disconnect, discards connect attempts that finish after they were superseded.
 */
package com.lorrinor.bluguardcloud9.core;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The alarm panel client, one instance shared by the tab screen and its tabs. Sockets are opened,
 * written and read off the main thread; every result, time-out and connection event reaches the
 * callback on the main thread.
 *
 * Frame, both directions:
 *   byte 0     length of the whole frame in bytes, 5 to 255
 *   bytes 1-2  message id, two ASCII digits "00".."99", echoed in the reply
 *   bytes 3-4  command, two ASCII characters
 *   bytes 5..  parameters; a reply to a command carries '1' (done) or '0' (refused) in byte 5,
 *              and a status reply carries the 15 bytes that AlarmStatus reads
 */
public class BluguardProtocol
{
    /**
     * Milliseconds between status polls.
     */
    private static final int POLL_INTERVAL = 2000;
    /**
     * 25 seconds, used until the first connect sets the time-out.
     */
    private static final int DEFAULT_TIMEOUT = 25000;

    private static BluguardProtocol mInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the connects and the writes in the order they were submitted, so frames go
     * out in send order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by message id; the value is what to report if no reply removes the entry before its
     * timer fires.
     */
    private final Map<String, ProtocolCallback.TimeOutType> mPending = new HashMap<>();

    private ProtocolCallback mCallback;
    private Connection mConnection;
    private boolean mLoggedIn;
    /**
     * Example: with mGeneration at 4, connect's disconnect makes it 5 and the attempt takes 6; any
     * later connect or disconnect makes that attempt stale.
     */
    private int mGeneration;
    /**
     * Runs from 0 to 99 and then wraps to 0.
     */
    private int mNextId;
    private int mTimeout = DEFAULT_TIMEOUT;

    public static synchronized BluguardProtocol getInstance()
    {
        // The synchronized accessor creates a single instance even when it is first reached from
        // several threads.
        if (mInstance == null) {
            mInstance = new BluguardProtocol();
        }
        return mInstance;
    }

    public void setCallback(ProtocolCallback callback)
    {
        mCallback = callback;
    }

    public boolean isConnected()
    {
        // True from opened until close, including the time before the login reply.
        return mConnection != null;
    }

    public boolean isLoggedInAndConnected()
    {
        return mConnection != null && mLoggedIn;
    }

    /**
     * Opens the panel at host:port and logs in with the password. timeoutSeconds bounds the
     * connect, the login and every command's reply.
     */
    public void connect(final String host, final int port, int timeoutSeconds, final String password)
    {
        // This drops any current connection and raises the generation before the new attempt takes
        // its own number.
        disconnect();
        final int generation = ++mGeneration;
        // Seconds to milliseconds; for example 10 becomes 10000. The same value bounds the socket
        // connect below.
        mTimeout = timeoutSeconds * 1000;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(host, port), mTimeout);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // opened checks the generation itself and closes a socket that arrives
                            // too late.
                            opened(generation, socket, password);
                        }
                    });
                } catch (final IOException ex) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Failures of superseded attempts are not reported.
                            if (generation == mGeneration) {
                                mCallback.onConnectError(ex);
                            }
                        }
                    });
                }
            }
        });
    }

    public void disconnect()
    {
        // The generation is raised even without a connection, so that an attempt still connecting
        // is discarded when it finishes.
        mGeneration++;
        if (mConnection != null) {
            close();
            // onDisconnected is reported only when there was a connection to close.
            mCallback.onDisconnected();
        }
    }

    public void startArmAlarm()
    {
        send("#M", new byte[0], ProtocolCallback.TimeOutType.Alarm);
    }

    public void startDisarmAlarm(String password)
    {
        // The code's bytes are sent as the parameters, in the platform's default charset.
        send("#D", password.getBytes(), ProtocolCallback.TimeOutType.ToggleAlarm);
    }

    public void startDisarmSosAlarm(String password)
    {
        send("#E", password.getBytes(), ProtocolCallback.TimeOutType.ToggleAlarm);
    }

    public void startSosAlarm()
    {
        send("#S", new byte[0], ProtocolCallback.TimeOutType.SOS);
    }

    /**
     * Sends the nine zone statuses of the edited status; the panel bypasses the zones marked 3.
     */
    public void startToggleStatus(AlarmStatus status)
    {
        // Partition 1 zones 0 to 7 fill bytes 0 to 7, and partition 2 zone 0 fills byte 8; each
        // status goes out as an ASCII digit, so 3 becomes '3'.
        byte[] zones = new byte[9];
        for (int i = 0; i < 8; i++) {
            zones[i] = (byte) ('0' + status.partition1ZoneStatus[i].status);
        }
        zones[8] = (byte) ('0' + status.partition2ZoneStatus[0].status);
        send("#Z", zones, ProtocolCallback.TimeOutType.ZoneStatus);
    }

    /**
     * Sends the eight relays of the edited status as one byte, bit i for light i.
     */
    public void startToggleHA(AlarmStatus status)
    {
        int relays = 0;
        for (int i = 0; i < 8; i++) {
            // Only the low bit of each status counts; for example, lights 0 and 2 on give 0b101 =
            // 5.
            relays |= (status.lightsStatus[i].status & 0x01) << i;
        }
        send("#H", new byte[] { (byte) relays }, ProtocolCallback.TimeOutType.HomeAutomation);
    }

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            if (isLoggedInAndConnected()) {
                // A poll has no time-out type, so it is not recorded as pending, and its reply is
                // matched by command alone.
                send("#A", new byte[0], null);
                // The poll reschedules itself only while the session is logged in; close removes
                // the pending run.
                mHandler.postDelayed(this, POLL_INTERVAL);
            }
        }
    };

    private final Runnable mLoginTimeout = new Runnable() {
        @Override
        public void run() {
            // The timer reports only if no login reply came; it closes the socket and reports the
            // silence as a connect error.
            if (mConnection != null && !mLoggedIn) {
                close();
                mCallback.onConnectError(new SocketTimeoutException("The panel did not answer the login"));
            }
        }
    };

    private void opened(int generation, Socket socket, String password)
    {
        // The socket belongs to a superseded attempt and is closed without any report.
        if (generation != mGeneration) {
            closeQuietly(socket);
            return;
        }
        try {
            mConnection = new Connection(socket);
        } catch (IOException ex) {
            closeQuietly(socket);
            mCallback.onConnectError(ex);
            return;
        }
        // The reader starts before the login is sent; the login has no pending entry, since
        // mLoginTimeout takes the place of its timer.
        mLoggedIn = false;
        mConnection.start();
        send("#L", password.getBytes(), null);
        mHandler.postDelayed(mLoginTimeout, mTimeout);
    }

    /**
     * A command with a time-out type is reported as timed out when no reply comes within the
     * time-out, also when there is no connection to send it on.
     */
    private void send(String command, byte[] params, final ProtocolCallback.TimeOutType type)
    {
        // For example, counter 7 gives the id "07", and after "99" the next id is "00".
        final String id = String.format("%02d", mNextId);
        mNextId = (mNextId + 1) % 100;

        final byte[] frame = new byte[5 + params.length];
        frame[0] = (byte) frame.length;
        frame[1] = (byte) id.charAt(0);
        frame[2] = (byte) id.charAt(1);
        frame[3] = (byte) command.charAt(0);
        frame[4] = (byte) command.charAt(1);
        System.arraycopy(params, 0, frame, 5, params.length);

        if (type != null) {
            mPending.put(id, type);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPending.remove(id) != null) {
                        mCallback.onRequestTimedOut(type);
                    }
                }
            }, mTimeout);
        }

        // The write goes to the connection current at send time; if it fails, dropped ignores it
        // once that connection has been replaced.
        final Connection connection = mConnection;
        if (connection == null) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.out.write(frame);
                    connection.out.flush();
                } catch (IOException ex) {
                    dropped(connection, ex);
                }
            }
        });
    }

    private void received(Connection connection, byte[] frame)
    {
        // Frames from a replaced connection, and frames without a byte 5, are ignored.
        if (connection != mConnection || frame.length < 6) {
            return;
        }
        BluguardMessage bm = new BluguardMessage(frame);
        // done is true only for '1'; result is the digit's value, so '0' gives 0 and '1' gives 1.
        boolean done = frame[5] == '1';
        int result = frame[5] - '0';

        if (bm.command.equals("#A")) {
            // 20 bytes are the 5 header bytes plus the 15 status bytes; polls that are answered
            // before login are ignored.
            if (mLoggedIn && frame.length >= 20) {
                mCallback.onStatusPollCompleted(new AlarmStatus(bm, "#A"));
            }
        } else if (bm.command.equals("#L")) {
            // The login timer is cancelled on any login reply, whether the panel accepts or
            // refuses.
            mHandler.removeCallbacks(mLoginTimeout);
            mLoggedIn = done;
            mCallback.onLoginCompleted(done, result);
            if (done) {
                // Running the poll at once sends the first status request and schedules the next
                // ones.
                mPoll.run();
            }
        } else if (mPending.remove(bm.id) != null) {
            if (bm.command.equals("#M")) {
                // Arming reports 1 as the new status on success and 0 on refusal.
                mCallback.onArmingAlarmCompleted(done, done ? 1 : 0);
            } else if (bm.command.equals("#D") || bm.command.equals("#E")) {
                mCallback.onToggleAlarmCompleted(done, result);
            } else if (bm.command.equals("#S")) {
                mCallback.onSosAlarmCompleted(done, result);
            } else if (bm.command.equals("#Z")) {
                mCallback.onToggleStatusCompleted(done, result);
            } else if (bm.command.equals("#H")) {
                mCallback.onToggleHACompleted(done, result);
            }
        }
    }

    /**
     * Called from the I/O threads; the drop is reported once, on the main thread, and only for
     * the connection still in use.
     */
    private void dropped(final Connection connection, final IOException ex)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connection == mConnection) {
                    close();
                    // The drop is reported first, then onDisconnected, so the tab sees the cause
                    // before the state change.
                    mCallback.onConnectionDropError(ex);
                    mCallback.onDisconnected();
                }
            }
        });
    }

    private void close()
    {
        // Both timers are cancelled, so neither one can run against a closed session.
        mHandler.removeCallbacks(mPoll);
        mHandler.removeCallbacks(mLoginTimeout);
        mLoggedIn = false;
        // Closing the socket makes the reader's blocked read fail; its dropped call is then
        // ignored, because mConnection is already null.
        closeQuietly(mConnection.socket);
        mConnection = null;
    }

    private static void closeQuietly(Socket socket)
    {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * One open socket and the thread that reads its frames.
     */
    private class Connection extends Thread
    {
        final Socket socket;
        final OutputStream out;
        final DataInputStream in;

        Connection(Socket socket) throws IOException
        {
            this.socket = socket;
            this.out = socket.getOutputStream();
            this.in = new DataInputStream(socket.getInputStream());
            // As a daemon thread, the reader does not keep the process alive.
            setDaemon(true);
        }

        @Override
        public void run()
        {
            try {
                while (true) {
                    // The length byte reads as 0 to 255; anything below the 5-byte header ends the
                    // connection as a broken stream.
                    int length = in.readUnsignedByte();
                    if (length < 5) {
                        throw new IOException("Bad frame length " + length);
                    }
                    final byte[] frame = new byte[length];
                    // Byte 0 is put back, so the array matches the frame layout that
                    // BluguardMessage reads.
                    frame[0] = (byte) length;
                    in.readFully(frame, 1, length - 1);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            received(Connection.this, frame);
                        }
                    });
                }
            } catch (IOException ex) {
                // A failed read, including the one that follows close, ends the thread through
                // dropped.
                dropped(this, ex);
            }
        }
    }
}
