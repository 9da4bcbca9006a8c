/*
 * Stand-in for the studio's servers (ads.example, adserver.example, games-backend.example,
 * errors.studio.example and any other host the code names), for runs on this machine only. One
 * loopback listener on a free port is made the JVM's http and https proxy (http.proxyHost and
 * https.proxyHost with their ports), so no URL in the app changes. An https request arrives as
 * CONNECT host:443; the tunnel then speaks TLS with the key in the run's trust store
 * (javax.net.ssl.trustStore, made by keytool at build time for the studio's hosts).
 * It answers each request with the file at its path under stubs/server (a .php path is answered
 * by the .json file of the same name), takes any other POST (beacons, impressions, analytics,
 * error reports) with "OK", and prints every request as a line starting with [StudioServer],
 * which it also keeps in requests.
 */
package com.taltavik.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StudioServer {
    /** The folder whose files are the server's answers. */
    public static final File ROOT = new File("stubs/server");
    /** Every request so far, as printed: method, host and path, then the body if any. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static ServerSocket listener;
    private static SSLContext tls;

    private StudioServer() {
    }

    /** Starts the listener once and makes it the JVM's proxy; safe to call again. */
    public static synchronized void start() {
        try {
            if (listener == null) {
                char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                    keys.load(in, password);
                }
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keys, password);
                tls = SSLContext.getInstance("TLS");
                tls.init(factory.getKeyManagers(), null, null);
                listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                Thread accept = new Thread(StudioServer::acceptLoop, "StudioServer");
                accept.setDaemon(true);
                accept.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException("StudioServer: cannot start", e);
        }
        String port = String.valueOf(listener.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
    }

    /** The requests received so far whose line contains text. */
    public static List<String> received(String text) {
        List<String> found = new ArrayList<>();
        synchronized (requests) {
            for (String request : requests)
                if (request.contains(text)) found.add(request);
        }
        return found;
    }

    private static void acceptLoop() {
        while (true) {
            try {
                Socket socket = listener.accept();
                Thread connection = new Thread(() -> serve(socket), "StudioServer connection");
                connection.setDaemon(true);
                connection.start();
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void serve(Socket socket) {
        try (Socket plain = socket) {
            InputStream in = plain.getInputStream();
            String[] line = readLine(in).split(" ");
            if (line.length < 2) return;
            Map<String, String> headers = readHeaders(in);
            String host = line[1].replaceFirst("^http://", "").split("[:/]")[0];
            if (!host.endsWith(".example")) {
                // Not a studio host: the run stays offline for it.
                System.out.println("[StudioServer] refused " + line[0] + " " + line[1] + " (not a studio host)");
                plain.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            if (line[0].equals("CONNECT")) {
                OutputStream out = plain.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, plain.getPort(), true)) {
                    secure.setUseClientMode(false);
                    InputStream tin = secure.getInputStream();
                    String[] request = readLine(tin).split(" ");
                    if (request.length < 2) return;
                    answer(request[0], host, request[1], readHeaders(tin), tin, secure.getOutputStream());
                }
            } else {
                // Through a proxy, the request line holds the whole URL: http://host/path.
                String rest = line[1].replaceFirst("^http://", "");
                answer(line[0], host, rest.substring(rest.indexOf('/')), headers, in, plain.getOutputStream());
            }
        } catch (Exception e) {
            System.out.println("[StudioServer] connection failed: " + e);
        }
    }

    private static void answer(String method, String host, String target, Map<String, String> headers, InputStream in,
            OutputStream out) throws Exception {
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        for (int read = 0; read < body.length;) {
            int n = in.read(body, read, body.length - read);
            if (n < 0) break;
            read += n;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            text = URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException notForm) {
            // Printed as sent.
        }
        String request = method + " " + host + target + (text.isEmpty() ? "" : " " + text);
        requests.add(request);
        System.out.println("[StudioServer] " + request);

        String path = target.split("\\?")[0];
        File file = new File(ROOT, path);
        if (!file.isFile() && path.endsWith(".php"))
            file = new File(ROOT, path.substring(0, path.length() - 4) + ".json");
        int status = 200;
        String type = "text/plain";
        byte[] content = "OK".getBytes(StandardCharsets.UTF_8);
        if (file.isFile() && !path.contains("..")) {
            content = Files.readAllBytes(file.toPath());
            String name = file.getName();
            type = name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        } else if (!method.equals("POST")) {
            status = 404;
            content = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + content.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.flush();
    }

    private static Map<String, String> readHeaders(InputStream in) throws Exception {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0)
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    /** One CRLF-ended line, read byte by byte so nothing past it (a TLS handshake) is taken. */
    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
            if (b != '\r') line.write(b);
        return line.toString("ISO-8859-1");
    }
}
