// Stand-in for the alarm panel, which the app reaches over TCP on the home network and which
// speaks the frame layout given in the comment of core/BluguardProtocol.java. The state is kept
// in memory and every command is applied to it for real. Plain Java 17, JDK only. Start it from
// the repository root:
//   java stubs/servers/standin/PanelStandIn.java PORT PASSWORD [ZONES DIAG RELAYS]
// e.g. java stubs/servers/standin/PanelStandIn.java 0 1234 010000000 126 0
// PORT 0 takes any free port; the bound port is printed on one line. ZONES is nine digits
// (0 Close, 1 Open, 2 Alarm, 3 Bypassed), DIAG and RELAYS are decimal bit sets.
package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PanelStandIn
{
    private static final int CLOSE = 0, BYPASSED = 3;
    private static final int DISARMED = 0, ARMED = 1, EMERGENCY = 2;

    private final int port;
    private final String password;
    private final int[] zones = new int[9];
    private int partition = DISARMED;
    private final int diag;
    private int relays;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket server;

    public PanelStandIn(int port, String password)
    {
        this(port, password, "000000000", 0x7F, 0);
    }

    public PanelStandIn(int port, String password, String zones, int diag, int relays)
    {
        if (!zones.matches("[0-3]{9}"))
        {
            throw new IllegalArgumentException("zones must be nine digits 0-3: " + zones);
        }
        this.port = port;
        this.password = password;
        for (int i = 0; i < 9; i++)
        {
            this.zones[i] = zones.charAt(i) - '0';
        }
        this.diag = diag;
        this.relays = relays;
    }

    public int start() throws IOException
    {
        // Binds to loopback only, so only clients on this machine can connect, unlike the panel,
        // which the app reaches over TCP on the home network.
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "panel-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public void close()
    {
        closeQuietly(server);
        for (Socket socket : sockets)
        {
            closeQuietly(socket);
        }
    }

    public synchronized int zone(int index)
    {
        return zones[index];
    }

    public synchronized int partition()
    {
        return partition;
    }

    public synchronized int relays()
    {
        return relays;
    }

    private void acceptLoop()
    {
        while (!server.isClosed())
        {
            try
            {
                Socket socket = server.accept();
                sockets.add(socket);
                if (server.isClosed())
                {
                    closeQuietly(socket); // close() ran while this one was being accepted
                }
                Thread worker = new Thread(() -> serve(socket), "panel-connection");
                worker.setDaemon(true);
                worker.start();
            }
            catch (IOException e)
            {
                // The server socket was closed, or one accept failed; the loop condition decides.
            }
        }
    }

    // One connection: read whole frames (length byte, then the rest) and answer each in turn.
    private void serve(Socket socket)
    {
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream()))
        {
            OutputStream out = socket.getOutputStream();
            boolean loggedIn = false;
            while (true)
            {
                int length = in.read();
                if (length < 5)
                {
                    return; // end of stream, or a length no frame can have
                }
                byte[] frame = new byte[length];
                frame[0] = (byte) length;
                if (in.readNBytes(frame, 1, length - 1) < length - 1)
                {
                    return;
                }
                String command = new String(frame, 3, 2, StandardCharsets.US_ASCII);
                String params = new String(frame, 5, length - 5, StandardCharsets.US_ASCII);
                byte[] reply;
                if (command.equals("#L"))
                {
                    loggedIn = password.equals(params);
                    reply = answer(frame, loggedIn);
                }
                else if (!loggedIn)
                {
                    reply = answer(frame, false);
                }
                else if (command.equals("#A"))
                {
                    reply = status(frame);
                }
                else
                {
                    reply = answer(frame, apply(command, frame));
                }
                out.write(reply);
                out.flush();
            }
        }
        catch (IOException e)
        {
            // The connection is gone; nothing to tell anyone.
        }
        finally
        {
            sockets.remove(socket);
        }
    }

    // Applies one command to the shared state; false leaves the state as it was.
    private synchronized boolean apply(String command, byte[] frame)
    {
        int count = frame.length - 5;
        switch (command)
        {
            case "#M":
                partition = ARMED;
                return true;
            case "#D":
            case "#E":
                if (!password.equals(new String(frame, 5, count, StandardCharsets.US_ASCII)))
                {
                    return false;
                }
                partition = DISARMED;
                return true;
            case "#S":
                partition = EMERGENCY;
                return true;
            case "#Z":
                if (count != 9)
                {
                    return false;
                }
                for (int i = 0; i < 9; i++)
                {
                    if (frame[5 + i] == '3')
                    {
                        zones[i] = BYPASSED;
                    }
                    else if (zones[i] == BYPASSED)
                    {
                        zones[i] = CLOSE;
                    }
                }
                return true;
            case "#H":
                if (count != 1)
                {
                    return false;
                }
                relays = frame[5] & 0xFF;
                return true;
            default:
                return false;
        }
    }

    // The 20-byte "#A" reply, laid out as AlarmStatus(bm, "#A") reads it.
    private synchronized byte[] status(byte[] request)
    {
        byte[] reply = header(request, 20);
        reply[5] = reply[6] = reply[7] = '0';
        for (int i = 0; i < 9; i++)
        {
            reply[8 + i] = (byte) ('0' + zones[i]);
        }
        reply[17] = (byte) ('0' + partition);
        reply[18] = (byte) diag;
        reply[19] = (byte) relays;
        return reply;
    }

    // A 6-byte reply: byte 5 is '1' when the command was done, '0' when refused.
    private static byte[] answer(byte[] request, boolean ok)
    {
        byte[] reply = header(request, 6);
        reply[5] = (byte) (ok ? '1' : '0');
        return reply;
    }

    // Length byte, then the request's message id and command echoed.
    private static byte[] header(byte[] request, int length)
    {
        byte[] reply = new byte[length];
        reply[0] = (byte) length;
        System.arraycopy(request, 1, reply, 1, 4);
        return reply;
    }

    private static void closeQuietly(AutoCloseable closeable)
    {
        try
        {
            if (closeable != null)
            {
                closeable.close();
            }
        }
        catch (Exception e)
        {
            // Already closed or broken; either way it is gone.
        }
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 2 && args.length != 5)
        {
            System.err.println("usage: PanelStandIn PORT PASSWORD [ZONES DIAG RELAYS]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        PanelStandIn panel = args.length == 2
                ? new PanelStandIn(port, args[1])
                : new PanelStandIn(port, args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]));
        System.out.println(panel.start());
        Thread.currentThread().join(); // serve until killed
    }
}
