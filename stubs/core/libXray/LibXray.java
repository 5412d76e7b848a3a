/*
 * STAND-IN for libXray, the VPN core (a Go engine with gomobile bindings) that can't be had here.
 * It answers the JSON API that the app's Core calls: runXray reads the xray config, runs its local
 * HTTP inbound (with the config's user and password) and relays each request to the first
 * outbound's server; stopXray stops it. A config it can't run gets {"success":false,"error":...}.
 * It carries plain HTTP only: no VLESS, no TUN.
 */
package libXray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests go through invoke, which dispatches on the method in answer. Any thrown exception
 * becomes a failure reply. invoke is synchronized, so run and stop never interleave on the shared
 * inbound socket. run always closes the previous listener before binding a new one. It uses the
 * last http inbound, but only the first outbound and its first vnext server. Each accepted client
 * gets its own thread running relay, and the accept loop ends when stop closes the socket.
 */
public final class LibXray {
    private static ServerSocket inbound;

    private LibXray() {}

    public static synchronized String invoke(String request) {
        try {
            return answer(new JSONObject(request)).toString();
        } catch (Exception e) {
            return "{\"success\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    private static JSONObject answer(JSONObject r) throws Exception {
        switch (r.optString("method")) {
            case "runXray":
                String error = run(new JSONObject(r.getJSONObject("payload").getString("xrayJson")));
                return error == null ? new JSONObject().put("success", true)
                        : new JSONObject().put("success", false).put("error", error);
            case "stopXray":
                stop();
                return new JSONObject().put("success", true);
            default:
                return new JSONObject().put("success", false).put("error", "unknown method " + r.optString("method"));
        }
    }

    private static String run(JSONObject config) throws Exception {
        stop();
        JSONObject in = null;
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            if ("http".equals(inbounds.getJSONObject(i).optString("protocol"))) in = inbounds.getJSONObject(i);
        }
        JSONArray outbounds = config.optJSONArray("outbounds");
        JSONObject server = outbounds == null ? null : outbounds.getJSONObject(0).optJSONObject("settings");
        JSONArray vnext = server == null ? null : server.optJSONArray("vnext");
        if (in == null) return "no http inbound";
        if (vnext == null || vnext.length() == 0) return "no outbound server";
        JSONObject account = in.getJSONObject("settings").getJSONArray("accounts").getJSONObject(0);
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (account.getString("user") + ":" + account.getString("pass")).getBytes(StandardCharsets.UTF_8));
        String host = vnext.getJSONObject(0).getString("address");
        int port = vnext.getJSONObject(0).getInt("port");
        ServerSocket socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getByName(in.optString("listen", "127.0.0.1")), in.getInt("port")));
        inbound = socket;
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> relay(client, expected, host, port)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "xray-inbound");
        accept.setDaemon(true);
        accept.start();
        return null;
    }

    private static void stop() throws IOException {
        if (inbound != null) inbound.close();
        inbound = null;
    }

    /** One proxied request: checks the credentials, sends it to the server and copies the answer back. */
    private static void relay(Socket client, String expected, String host, int port) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String head = readHead(in);
            String[] lines = head.split("\r\n");
            String[] first = lines[0].split(" ");
            boolean allowed = false;
            StringBuilder forward = new StringBuilder();
            URI target = URI.create(first[1]);
            String path = target.getRawPath() == null || target.getRawPath().isEmpty() ? "/" : target.getRawPath();
            if (target.getRawQuery() != null) path += "?" + target.getRawQuery();
            forward.append(first[0]).append(' ').append(path).append(" HTTP/1.1\r\n");
            for (int i = 1; i < lines.length; i++) {
                String name = lines[i].substring(0, Math.max(0, lines[i].indexOf(':'))).trim();
                if (name.equalsIgnoreCase("Proxy-Authorization")) {
                    allowed = lines[i].substring(lines[i].indexOf(':') + 1).trim().equals(expected);
                } else if (!name.equalsIgnoreCase("Proxy-Connection") && !name.equalsIgnoreCase("Connection")) {
                    forward.append(lines[i]).append("\r\n");
                }
            }
            if (!allowed) {
                out.write("HTTP/1.1 407 Proxy Authentication Required\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            forward.append("Connection: close\r\n\r\n");
            try (Socket upstream = new Socket()) {
                upstream.connect(new InetSocketAddress(host, port), 5000);
                upstream.getOutputStream().write(forward.toString().getBytes(StandardCharsets.ISO_8859_1));
                upstream.getOutputStream().flush();
                upstream.getInputStream().transferTo(out);
            }
        } catch (Exception ignored) {
            // The client sees its connection closed.
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            byte[] h = head.toByteArray();
            int n = h.length;
            if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') break;
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }
}
