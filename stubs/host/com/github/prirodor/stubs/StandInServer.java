/*
 * Stand-in for every server the app talks to (see README), on this machine only. It serves a
 * folder laid out as:
 *   config.json            the remote config (optional; flags, parser servers, trusted hosts,
 *                          suspension; the defaults point at this server)
 *   update.json            the update channels (optional; 404 without it)
 *   videos/<aid>/info.json a video's title, author, typename, created_at, description
 *   videos/<aid>/*.mp4     its pages, in name order; cover.png its cover
 * and answers:
 *   GET  /config, /s/update, /parser/video?aid=N (the video info JSON the app parses),
 *   GET  /media/<aid>/<file> (with HTTP Range), POST /feedback (kept),
 *   POST /fir/apps/<app>/crashes and /counts (kept; a request id already held is answered
 *   "request_id repeated").
 * Run alone: java ... com.github.prirodor.stubs.StandInServer <folder> [port]
 */
package com.github.prirodor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    public static final int PORT = 8790;
    private final File root;
    private final String base;
    private HttpServer server;
    /** Every feedback body received, in order. */
    public final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());
    /** Every crash or count report kept, as JSON text, in order. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    public StandInServer(File root, int port) {
        this.root = root;
        this.base = "http://127.0.0.1:" + port;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        new StandInServer(new File(args[0]), port).start(port);
        System.out.println("stand-in server on http://127.0.0.1:" + port);
    }

    public StandInServer start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.equals("/config")) {
            send(exchange, 200, config().toString());
        } else if (path.equals("/s/update")) {
            File update = new File(root, "update.json");
            if (update.isFile()) send(exchange, 200, read(update));
            else send(exchange, 404, "no update channels");
        } else if (path.equals("/parser/video") && query != null && query.startsWith("aid=")) {
            String info = videoInfo(query.substring(4));
            if (info == null) send(exchange, 404, "no such video");
            else send(exchange, 200, info);
        } else if (path.startsWith("/media/")) {
            serveFile(exchange, new File(new File(root, "videos"), path.substring(7)));
        } else if (path.equals("/feedback") && exchange.getRequestMethod().equals("POST")) {
            feedback.add(new String(body(exchange), StandardCharsets.ISO_8859_1));
            send(exchange, 200, "{\"status\":\"ok\"}");
        } else if (path.matches("/fir/apps/[^/]+/(crashes|counts)") && exchange.getRequestMethod().equals("POST")) {
            String report = new String(body(exchange), StandardCharsets.UTF_8);
            String requestId = new JSONObject(report).getString("request_id");
            synchronized (reports) {
                for (String kept : reports) {
                    if (new JSONObject(kept).getString("request_id").equals(requestId)) {
                        send(exchange, 200, "{\"errors\":\"request_id repeated\"}");
                        return;
                    }
                }
                reports.add(report);
            }
            send(exchange, 200, "{\"status\":\"ok\"}");
        } else {
            send(exchange, 404, "not found");
        }
    }

    private JSONObject config() throws Exception {
        File file = new File(root, "config.json");
        JSONObject config = file.isFile() ? new JSONObject(read(file)) : new JSONObject();
        if (!config.has("suspended")) config.put("suspended", false);
        if (!config.has("flags")) config.put("flags", new JSONArray());
        if (!config.has("parser_servers")) config.put("parser_servers", new JSONArray().put(base + "/parser"));
        if (!config.has("trusted_hosts")) config.put("trusted_hosts", new JSONArray().put("127.0.0.1"));
        return config;
    }

    /**
     * The info JSON for a video folder: its pages are its .mp4 files in name order, each with cid
     * aid * 1000 + page and an address on this server.
     */
    private String videoInfo(String aidText) throws Exception {
        if (!aidText.matches("\\d+")) return null;
        File dir = new File(new File(root, "videos"), aidText);
        File infoFile = new File(dir, "info.json");
        if (!infoFile.isFile()) return null;
        JSONObject info = new JSONObject(read(infoFile));
        String[] media = dir.list((d, name) -> name.endsWith(".mp4"));
        Arrays.sort(media);
        JSONArray urls = new JSONArray();
        JSONArray list = new JSONArray();
        for (int i = 0; i < media.length; i++) {
            urls.put(new JSONObject().put("cid", Integer.parseInt(aidText) * 1000 + i + 1).put("page", i + 1)
                    .put("url", base + "/media/" + aidText + "/" + media[i]));
            list.put(new JSONObject().put("part", media[i].substring(0, media[i].length() - 4)));
        }
        String cover = base + "/media/" + aidText + "/cover.png";
        return new JSONObject().put("title", info.getString("title")).put("author", info.getString("author"))
                .put("typename", info.getString("typename")).put("created_at", info.getString("created_at"))
                .put("description", info.getString("description")).put("pic", cover).put("face", cover)
                .put("pages", media.length).put("url", urls).put("list", list).toString();
    }

    private void serveFile(HttpExchange exchange, File file) throws Exception {
        if (!file.isFile()) {
            send(exchange, 404, "no such file");
            return;
        }
        long length = file.length();
        long start = 0, end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, "");
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = end - start + 1;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private static byte[] body(HttpExchange exchange) throws Exception {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String text) throws java.io.IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) exchange.getResponseBody().write(data);
    }
}
