// Stand-in for the app's backend (api.share.example), which cannot be had: a small HTTP server on
// the JDK alone. It decrypts each request with the app's own AES key (com.app.http.AesEncryptor)
// and answers from its data directory and from what was posted before:
//   POST /api/v1/message_list  pages of messages.txt (one message a line: time<TAB>title<TAB>content)
//   POST /api/v1/share_succ    appends the reported share to shares.log
//   POST /birds/getConfig      the ad gate config from config.properties, raw (not {flag, body})
//   GET  /files/<name>         a file of files/, with Range support (the update download)
// Run: java stubs/server/ApiServer.java [port] [data dir]    (default 8090 stubs/server/data)
// -Dapi.fileDelay=<ms> waits that long after each 8 KB of a file, as a slow network does.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the app's HTTP calls on the loopback address only, on a cached thread pool, routing by
 * path prefix to handlers that build their JSON by hand. Both /api/v1 handlers decrypt the body
 * first, and a body that fails to decrypt becomes "{}", so the message list falls back to page 1.
 * Message pages are cut from the well-formed lines of messages.txt, and a page past the end gives
 * an empty List but still the real PageNum. Share reports are appended under the object's lock and
 * answered with the log's line count. Each file request is recorded in fileRequests before any
 * bytes go out, so a caller can check which ranges a download asked for.
 */
public class ApiServer {
    private final HttpServer server;
    private final File dir;
    /** Each file request's path and Range header, in order (a download's progress and resumes). */
    public final List<String> fileRequests = new java.util.concurrent.CopyOnWriteArrayList<>();

    public ApiServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/message_list", ex -> reply(ex, 200, messages(decrypt(ex))));
        server.createContext("/api/v1/share_succ", ex -> reply(ex, 200, share(decrypt(ex))));
        server.createContext("/birds/getConfig", ex -> reply(ex, 200, config()));
        server.createContext("/files/", this::file);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                new File(args.length > 1 ? args[1] : "stubs/server/data"));
        s.start();
        System.out.println("API stand-in on http://127.0.0.1:" + s.port());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The request's JSON: the body is requestData= and the Base64 AES cipher text, not URL-encoded. */
    static String decrypt(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest("YOUR_AES_PASSPHRASE".getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            byte[] data = Base64.getMimeDecoder().decode(body.substring(body.indexOf('=') + 1).trim());
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "{}";
        }
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private Properties props() throws IOException {
        Properties p = new Properties();
        File f = new File(dir, "config.properties");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    private String messages(String request) throws IOException {
        int size = Integer.parseInt(props().getProperty("pageSize", "10"));
        List<String> lines = new ArrayList<>();
        File f = new File(dir, "messages.txt");
        for (String line : f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>()) {
            if (line.split("\t").length == 3) {
                lines.add(line);
            }
        }
        String p = field(request, "page");
        int page = p.isEmpty() ? 1 : Integer.parseInt(p);
        StringBuilder list = new StringBuilder();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(lines.size(), page * size); i++) {
            String[] m = lines.get(i).split("\t");
            list.append(list.length() > 0 ? "," : "").append("{\"time\":").append(m[0]).append(",\"title\":")
                    .append(quote(m[1])).append(",\"content\":").append(quote(m[2])).append('}');
        }
        int pages = (lines.size() + size - 1) / size;
        return "{\"flag\":1,\"body\":{\"Page\":" + page + ",\"PageNum\":" + pages + ",\"List\":[" + list + "]}}";
    }

    private synchronized String share(String request) throws IOException {
        File log = new File(dir, "shares.log");
        Files.write(log.toPath(), (request + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "{\"flag\":1,\"body\":{\"count\":" + Files.readAllLines(log.toPath()).size() + "}}";
    }

    private String config() throws IOException {
        Properties p = props();
        StringBuilder data = new StringBuilder();
        for (String type : new String[] {"file", "box"}) {
            data.append(data.length() > 0 ? "," : "").append("{\"").append(type).append("\":")
                    .append(p.getProperty(type + ".on", "0"));
            for (String k : new String[] {"count", "interval", "click"}) {
                data.append(",\"").append(k).append("\":").append(p.getProperty(type + "." + k, "0"));
            }
            data.append('}');
        }
        return "{\"code\":0,\"data\":[" + data + "]}";
    }

    private void file(HttpExchange ex) throws IOException {
        File f = new File(new File(dir, "files"), new File(ex.getRequestURI().getPath()).getName());
        if (!f.isFile()) {
            reply(ex, 404, "not found");
            return;
        }
        long length = f.length(), start = 0, end = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        fileRequests.add(f.getName() + " " + range);
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(range));
        boolean ranged = m.find();
        if (ranged) {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(ranged ? 206 : 200, end - start + 1);
        long pause = Long.getLong("api.fileDelay", 0);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[8192];
            for (long left = end - start + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                out.write(buf, 0, n);
                out.flush();
                left -= n;
                if (pause > 0) {
                    Thread.sleep(pause);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (a stopped download)
        }
        ex.close();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
