/*
 * A stand-in for the SDK's backend (config download and results upload), which cannot be had here: a small HTTP/1.1
 * server on 127.0.0.1, port 0 (read port() or endpoint(), the value for the SDK's endpoint setting).
 * A GET of any path under its base serves the config document given to serve(), with its ETag, or answers 304 when
 * the request carries that ETag. A POST of any path stores its body, gunzipped, and answers with what it stored (a
 * body that is not gzipped gets 400); posted() / awaitPosted() read the stored bodies. failWith(status) answers every
 * request with that status (0: serve again). requests() lists the request lines received.
 * The SDK sends its request headers under the emptied name "" (the last one set is the one sent), so the ETag is read
 * from, and sent under, the header named "". The JDK's com.sun.net.httpserver refuses such headers: this server reads
 * the plain protocol itself, one connection at a time, and closes each connection after its answer.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class BackendStandIn implements Closeable {
    private final ServerSocket server;
    private final List<String> posted = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private String document;
    private String etag;
    private int version;
    private int failStatus;

    public BackendStandIn() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::acceptLoop, "backend-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The base URL: the value to give the SDK's endpoint setting. */
    public String endpoint() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Serves this config document from now on, under a new ETag. */
    public synchronized void serve(String document) {
        this.document = document;
        this.etag = Integer.toString(++version);
    }

    /** The ETag of the document served now (null before serve). */
    public synchronized String etag() {
        return etag;
    }

    /** Answers every request with this status and stores nothing; 0 serves again. */
    public synchronized void failWith(int status) {
        failStatus = status;
    }

    /** The bodies posted so far, gunzipped, oldest first. */
    public synchronized List<String> posted() {
        return new ArrayList<>(posted);
    }

    /** The request lines received so far (method and path), oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Waits until at least count bodies were posted (at most millis), then returns them all. */
    public synchronized List<String> awaitPosted(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (posted.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return posted();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                answer(socket);
            } catch (IOException e) {
                // closed, or a broken request: go on with the next one
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) {
            return;
        }
        String method = requestLine.split(" ")[0];
        String sentTag = null;
        int length = 0;
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.isEmpty()) {
                sentTag = value;
            } else if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(value);
            }
        }
        byte[] body = in.readNBytes(length);
        int status;
        String tag = null;
        byte[] reply = new byte[0];
        synchronized (this) {
            requests.add(requestLine);
            if (failStatus != 0) {
                status = failStatus;
            } else if (method.equals("POST") && !gzipped(body)) {
                status = 400;
            } else if (method.equals("POST")) {
                String text = new String(gunzip(body), StandardCharsets.UTF_8);
                posted.add(text);
                notifyAll();
                status = 200;
                reply = text.getBytes(StandardCharsets.UTF_8);
            } else if (document == null) {
                status = 404;
            } else if (etag.equals(sentTag)) {
                status = 304;
            } else {
                status = 200;
                tag = etag;
                reply = document.getBytes(StandardCharsets.UTF_8);
            }
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        if (tag != null) {
            head.append(": ").append(tag).append("\r\n");
        }
        head.append("Content-Length: ").append(reply.length).append("\r\nConnection: close\r\n\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply);
        out.flush();
    }

    private static boolean gzipped(byte[] body) {
        return body.length >= 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b;
    }

    private static byte[] gunzip(byte[] body) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return in.readAllBytes();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
