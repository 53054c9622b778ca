// Stand-in for the app's cloud account server (the server_url_* strings), which speaks the HTTP
// API that its handlers below serve: OAuth tokens, device associations, push tokens and
// password resets. The state is kept in memory and every answer comes from it. Plain Java 17,
// JDK only. Start it from the repository root:
//   java stubs/servers/standin/CloudStandIn.java PORT EMAIL:PASSWORD[,EMAIL:PASSWORD...] DEVICEID[,DEVICEID...] [TOKEN_SECONDS]
// e.g. java stubs/servers/standin/CloudStandIn.java 0 a@b.com:Secret123 DEV1,DEV2 2
// PORT 0 takes any free port; the bound port is printed on one line. TOKEN_SECONDS (default
// 3600) is how long an access token lasts.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudStandIn
{
    private static final String API = "/api/v1";
    private static final String CLIENT = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";

    private record Association(String email, String name, String localIp, String port, String timeout) {}
    private record AccessToken(String email, long issuedMillis) {}

    // An error reply: HTTP 401 for code 401, 404 for code 404, 400 for every other code.
    private static class Failure extends RuntimeException
    {
        final int code;

        Failure(int code)
        {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private final int port;
    private final int tokenSeconds;
    private final Map<String, String> accounts = new HashMap<>();
    private final Set<String> devices = new LinkedHashSet<>();
    private final Map<String, Association> associations = new TreeMap<>();
    private final Map<String, AccessToken> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Set<String>> pushTokens = new HashMap<>();
    private final List<String> resetRequests = new ArrayList<>();
    private boolean mailAvailable = true;
    private HttpServer server;
    private ExecutorService executor;

    public CloudStandIn(int port, int tokenSeconds)
    {
        this.port = port;
        this.tokenSeconds = tokenSeconds;
    }

    public synchronized void addAccount(String email, String password)
    {
        accounts.put(email, password);
    }

    public synchronized void addDevice(String deviceId)
    {
        devices.add(deviceId.toUpperCase(Locale.ROOT));
    }

    public synchronized void associate(String email, String deviceId, String name, String localIp, String port,
            String timeout)
    {
        String id = deviceId.toUpperCase(Locale.ROOT);
        devices.add(id);
        associations.put(id, new Association(email, name, localIp, port, timeout));
    }

    public synchronized void dissociate(String deviceId)
    {
        associations.remove(deviceId.toUpperCase(Locale.ROOT));
    }

    public synchronized void setMailAvailable(boolean available)
    {
        mailAvailable = available;
    }

    public int start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized String ownerOf(String deviceId)
    {
        Association a = associations.get(deviceId.toUpperCase(Locale.ROOT));
        return a == null ? null : a.email();
    }

    public synchronized String deviceName(String deviceId)
    {
        Association a = associations.get(deviceId.toUpperCase(Locale.ROOT));
        return a == null ? null : a.name();
    }

    public synchronized Set<String> pushTokens(String email)
    {
        return new LinkedHashSet<>(pushTokens.getOrDefault(email, Set.of()));
    }

    public synchronized List<String> resetRequests()
    {
        return new ArrayList<>(resetRequests);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            int status = 200;
            String body;
            try
            {
                check(exchange.getRequestMethod().equals("POST"), 404);
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = answer(exchange.getRequestURI().getPath(), clientAuthorized(exchange), parseForm(form));
            }
            catch (Failure f)
            {
                status = f.code == 401 || f.code == 404 ? f.code : 400;
                body = "{\"code\":" + f.code + "}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        }
    }

    private synchronized String answer(String path, boolean client, Map<String, String> p)
    {
        switch (path)
        {
            case "/oauth/token":
                return token(client, p);
            case API + "/users/password/reset":
                return resetPassword(client, p);
            case API + "/notifications/token/deactivate":
                return deactivatePushToken(client, p);
            case API + "/devices":
                return deviceList(caller(p));
            case API + "/devices/associate":
                return saveAssociation(caller(p), p, false);
            case API + "/devices/association/update":
                return saveAssociation(caller(p), p, true);
            case API + "/devices/association/delete":
                return deleteAssociation(caller(p), p);
            case API + "/notifications/token/update":
                return updatePushToken(caller(p), p);
            default:
                throw new Failure(404);
        }
    }

    private String token(boolean client, Map<String, String> p)
    {
        check(client, 401);
        if ("refresh_token".equals(p.get("grant_type")))
        {
            // A refresh gives a new access token; the refresh token stays valid until a login.
            String refresh = p.getOrDefault("refresh_token", "");
            check(refreshTokens.containsKey(refresh), 400);
            return issueTokens(refreshTokens.get(refresh), refresh);
        }
        check("password".equals(p.get("grant_type")), 100);
        String email = required(p, "username");
        String password = required(p, "password");
        check(password.equals(accounts.get(email)), 101);
        return issueTokens(email, UUID.randomUUID().toString().replace("-", ""));
    }

    private String issueTokens(String email, String refresh)
    {
        String access = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, new AccessToken(email, System.currentTimeMillis()));
        refreshTokens.put(refresh, email);
        return "{\"access_token\":" + quote(access) + ",\"refresh_token\":" + quote(refresh)
                + ",\"expires_in\":" + tokenSeconds + "}";
    }

    private String resetPassword(boolean client, Map<String, String> p)
    {
        check(client, 401);
        String email = required(p, "email");
        check(accounts.containsKey(email), 102);
        check(mailAvailable, 103);
        resetRequests.add(email);
        return "{}";
    }

    // The email of the access token's account; 401 when the token is unknown or expired.
    private String caller(Map<String, String> p)
    {
        AccessToken token = accessTokens.get(p.getOrDefault("access_token", ""));
        check(token != null && System.currentTimeMillis() - token.issuedMillis() <= tokenSeconds * 1000L, 401);
        return token.email();
    }

    private String deviceList(String email)
    {
        StringBuilder json = new StringBuilder("[");
        for (Map.Entry<String, Association> e : associations.entrySet())
        {
            Association a = e.getValue();
            if (a.email().equals(email))
            {
                json.append(json.length() > 1 ? "," : "")
                        .append("{\"device_id\":").append(quote(e.getKey()))
                        .append(",\"name\":").append(quote(a.name()))
                        .append(",\"local_ip\":").append(quote(a.localIp()))
                        .append(",\"port\":").append(quote(a.port()))
                        .append(",\"timeout\":").append(quote(a.timeout())).append("}");
            }
        }
        return json.append("]").toString();
    }

    // associate (updateOnly false) or association/update (updateOnly true).
    private String saveAssociation(String email, Map<String, String> p, boolean updateOnly)
    {
        String id = required(p, "device_id").toUpperCase(Locale.ROOT);
        Association updated = new Association(email, required(p, "name"), required(p, "local_ip"),
                required(p, "port"), required(p, "timeout"));
        Association current = associations.get(id);
        boolean mine = current != null && current.email().equals(email);
        if (updateOnly)
        {
            check(mine, 204);
        }
        else
        {
            check(devices.contains(id), 201);
            check(current == null || mine, 203);
        }
        associations.put(id, updated);
        return "{}";
    }

    private String deleteAssociation(String email, Map<String, String> p)
    {
        String id = p.getOrDefault("device_id", "").toUpperCase(Locale.ROOT);
        Association current = associations.get(id);
        if (current != null && current.email().equals(email))
        {
            associations.remove(id);
        }
        return "{}";
    }

    private String updatePushToken(String email, Map<String, String> p)
    {
        String newToken = required(p, "new_token");
        Set<String> tokens = pushTokens.computeIfAbsent(email, k -> new LinkedHashSet<>());
        String oldToken = p.get("old_token");
        if (oldToken != null && !oldToken.equals(newToken))
        {
            tokens.remove(oldToken);
        }
        tokens.add(newToken);
        return "{}";
    }

    private String deactivatePushToken(boolean client, Map<String, String> p)
    {
        check(client, 401);
        String token = p.get("token");
        for (Set<String> tokens : pushTokens.values())
        {
            tokens.remove(token);
        }
        return "{}";
    }

    private static String required(Map<String, String> p, String key)
    {
        String value = p.get(key);
        check(value != null && !value.isEmpty(), 100);
        return value;
    }

    private static void check(boolean ok, int code)
    {
        if (!ok)
        {
            throw new Failure(code);
        }
    }

    private static boolean clientAuthorized(HttpExchange exchange)
    {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
        {
            return false;
        }
        try
        {
            byte[] decoded = Base64.getDecoder().decode(header.substring(6).trim());
            return CLIENT.equals(new String(decoded, StandardCharsets.UTF_8));
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    // Volley's form body, e.g. "a=1&b=2&": pairs split on '&', empty pairs skipped, UTF-8 decoded.
    private static Map<String, String> parseForm(String body)
    {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&"))
        {
            if (!pair.isEmpty())
            {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String text)
    {
        try
        {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return text; // a stray '%': keep the text as it came
        }
    }

    // A JSON string literal: quotes, backslashes and the usual control characters escaped.
    private static String quote(String text)
    {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\t", "\\t") + "\"";
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length != 3 && args.length != 4)
        {
            System.err.println("usage: CloudStandIn PORT EMAIL:PASSWORD[,...] DEVICEID[,...] [TOKEN_SECONDS]");
            System.exit(2);
        }
        CloudStandIn cloud = new CloudStandIn(Integer.parseInt(args[0]),
                args.length == 4 ? Integer.parseInt(args[3]) : 3600);
        for (String account : args[1].split(","))
        {
            int colon = account.indexOf(':');
            cloud.addAccount(account.substring(0, colon), account.substring(colon + 1));
        }
        for (String device : args[2].split(","))
        {
            if (!device.isEmpty())
            {
                cloud.addDevice(device);
            }
        }
        System.out.println(cloud.start()); // serves until killed
    }
}
