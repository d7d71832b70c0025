// Stand-in for the game's servers (stats, messages, reviews, cardsets, pages) on this machine's loopback address.
package com.quameto.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on 127.0.0.1:443 for every host the app names (the JVM's hosts file points them here) and
 * plain HTTP on port 80 for the page links. Start with {@link #start()}; read back with
 * {@link #reviews()} and {@link #deal(String, String)}.
 */
public final class GameServers {
    /** Folder of the keystore, and of the app's placeholder sheets. */
    static final String DIR = System.getProperty("standin.dir", "stubs/server");
    static final String RES = System.getProperty("standin.res", "src/main/res/drawable-nodpi");

    /** Per game and preset: what the stat server has counted. */
    public static final class Deal {
        public int attempted, solved;
        int minMoves = -1, minTime = -1;
        String solution = "", bestuxdate = "";
    }

    static final class Player {
        int rating = 1000, wins;
        String lastPreset = "", pendingPreset;
        int pendingLoss;
    }

    private static final Gson gson = new Gson();
    private static final Map<String, Deal> deals = new LinkedHashMap<>();
    private static final Map<String, Map<String, Player>> players = new HashMap<>();
    private static final List<JsonObject> reviews = new ArrayList<>();
    private static final Map<String, JsonObject> messages = new LinkedHashMap<>();
    private static HttpsServer https;
    private static HttpServer http;
    private static int failStatus;
    private static String failContentType, failBody;

    private GameServers() {
    }

    /** Starts both servers once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (https != null) return;
        char[] password = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "standin.p12"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // the loopback address the hosts file (-Djdk.net.hosts.file) gives the app's host names
        InetAddress loopback = InetAddress.getByName("stat-server.example");
        HttpsServer s = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer p = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        for (HttpServer server : new HttpServer[]{s, p}) {
            server.createContext("/", GameServers::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "GameServers");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        https = s;
        http = p;
        if (messages.isEmpty()) putMessage("{\"id\":\"welcome\",\"version\":1,\"localizations\":[{\"language\":\"eng\","
            + "\"content\":\"Welcome to Strategy Solitaire\",\"format\":\"text\"}]}");
    }

    /** Stops both servers, so a client sees a refused connection until the next start(). */
    public static synchronized void stop() {
        if (https == null) return;
        https.stop(0);
        http.stop(0);
        https = null;
        http = null;
    }

    /** Forgets all that was received and held, and any pending failure. */
    public static synchronized void reset() {
        deals.clear();
        players.clear();
        reviews.clear();
        messages.clear();
        failStatus = 0;
    }

    /** The next request is answered with this status and content type, and an empty JSON object. */
    public static synchronized void failNext(int status, String contentType) {
        failNext(status, contentType, "{}");
    }

    /** The next request is answered with this status, content type and body (a malformed reply). */
    public static synchronized void failNext(int status, String contentType, String body) {
        failStatus = status;
        failContentType = contentType;
        failBody = body;
    }

    /** Holds one more message (the JSON of one entry of {messages:[…]}), keyed by its id. */
    public static synchronized void putMessage(String json) {
        JsonObject msg = JsonParser.parseString(json).getAsJsonObject();
        messages.put(msg.get("id").getAsString(), msg);
    }

    /** The review answers and feedback received, oldest first. */
    public static synchronized List<JsonObject> reviews() {
        return new ArrayList<>(reviews);
    }

    /** The figures counted for one deal, or null. */
    public static synchronized Deal deal(String game, String preset) {
        return deals.get(game + "/" + preset);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
            Object[] reply;
            synchronized (GameServers.class) {
                if (failStatus != 0) {
                    reply = new Object[]{failStatus, failContentType, failBody};
                    failStatus = 0;
                } else {
                    reply = answer(ex.getRequestMethod(), path, query, new String(body, StandardCharsets.UTF_8));
                }
            }
            byte[] out = reply[2] instanceof byte[] ? (byte[]) reply[2] : ((String) reply[2]).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", (String) reply[1]);
            ex.sendResponseHeaders((Integer) reply[0], out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Throwable t) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Object[] answer(String method, String path, String query, String body) throws IOException {
        if (method.equals("POST") && path.equals("/stat")) return stat(parseForm(body));
        if (method.equals("GET") && path.equals("/stat/getinfo")) return getInfo(parseForm(query));
        if (method.equals("POST") && path.equals("/messages")) return messages(body);
        if (method.equals("POST") && path.equals("/reviewRequestStatus")) return review(body);
        Matcher m = Pattern.compile("/cardset/(classic|legacy|sharp|thin|xxl)/(cards|preview)(\\d+)x(\\d+)(n?)\\.(png|zip)").matcher(path);
        if (method.equals("GET") && m.matches()) return cardset(m.group(1), m.group(2).equals("preview"),
            Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), m.group(6).equals("zip"));
        if (method.equals("GET") && !path.startsWith("/cardset/")) return page(path, parseForm(query));
        return new Object[]{404, "text/plain", "not found"};
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static Object[] json(int status, Object reply) {
        return new Object[]{status, "application/json", gson.toJson(reply)};
    }

    // ---- stat server

    private static int parse(String value) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** From 0 (everybody solves it) to 1000 (nobody does); 500 while nothing is known. */
    private static int puzzleRating(Deal d) {
        return Math.round(1000f * (d.attempted - d.solved + 1) / (d.attempted + 2));
    }

    private static Object[] stat(Map<String, String> form) {
        String stage = form.get("stage"), game = form.get("game"), preset = form.get("preset");
        String who = form.containsKey("playerid") ? form.get("playerid") : form.get("id");
        if (game == null || preset == null || who == null || !("deal".equals(stage) || "win".equals(stage)))
            return json(400, "incomplete stage");
        Deal d = deals.computeIfAbsent(game + "/" + preset, k -> new Deal());
        Map<String, Player> ranking = players.computeIfAbsent(game, k -> new HashMap<>());
        Player p = ranking.computeIfAbsent(who, k -> new Player());
        Map<String, Object> r = new LinkedHashMap<>();
        int rankBefore = rank(ranking, p);
        int ratingBefore = puzzleRating(d);
        if (stage.equals("deal")) {
            // A deal that was never won counts as lost once the player deals again.
            if (p.pendingPreset != null) p.rating -= p.pendingLoss;
            // The figures are those before this attempt; the client counts its own win.
            r.put("min-moves", d.minMoves);
            r.put("solved", d.solved);
            r.put("attempted", d.attempted);
            r.put("solution", d.solution);
            d.attempted++;
            p.pendingPreset = preset;
            p.pendingLoss = Math.round((1000 - puzzleRating(d)) / 10f);
            r.put("delta_if_lost", -p.pendingLoss);
        } else {
            // A win whose deal was never sent is its own attempt.
            if (!preset.equals(p.pendingPreset)) d.attempted++;
            int gain = Math.round(puzzleRating(d) / 10f);
            d.solved++;
            int moves = parse(form.get("moves")), time = parse(form.get("time"));
            if (moves > 0 && (d.minMoves < 0 || moves < d.minMoves)) {
                d.minMoves = moves;
                d.solution = form.getOrDefault("solution", "");
                d.bestuxdate = String.valueOf(System.currentTimeMillis() / 1000);
            }
            if (time > 0 && (d.minTime < 0 || time < d.minTime)) d.minTime = time;
            if (preset.equals(p.pendingPreset)) p.pendingPreset = null;
            p.rating += gain;
            p.wins++;
            r.put("puzzle_rating_inc", puzzleRating(d) - ratingBefore);
            r.put("player_rating_inc", gain);
            r.put("global_rank_inc", rankBefore - rank(ranking, p));
            r.put("game", game);
            if (p.wins == 3 && reviews.stream().noneMatch(v -> v.has("device_id")
                && v.get("device_id").getAsString().equals(form.get("id"))))
                r.put("askForReview", true);
        }
        p.lastPreset = preset;
        commons(r, ranking, p, d);
        return json(200, r);
    }

    private static Object[] getInfo(Map<String, String> query) {
        String who = query.containsKey("player_id") ? query.get("player_id") : query.get("device_id");
        Map<String, Player> ranking = players.get(query.get("game"));
        Player p = ranking == null || who == null ? null : ranking.get(who);
        if (p == null) return json(400, "unknown player");
        Map<String, Object> r = new LinkedHashMap<>();
        commons(r, ranking, p, deals.get(query.get("game") + "/" + p.lastPreset));
        return json(200, r);
    }

    private static void commons(Map<String, Object> r, Map<String, Player> ranking, Player p, Deal d) {
        int below = (int) ranking.values().stream().filter(o -> o.rating < p.rating).count();
        r.put("rank", rank(ranking, p));
        r.put("preset", p.lastPreset);
        r.put("relative-rank", ranking.size() > 1 ? Math.round(100f * below / (ranking.size() - 1)) : 100);
        r.put("total_players", ranking.size());
        r.put("player_rating", p.rating);
        r.put("bestuxdate", d.bestuxdate);
        r.put("puzzle_rating", puzzleRating(d));
        r.put("min_time", d.minTime);
    }

    private static int rank(Map<String, Player> ranking, Player p) {
        return 1 + (int) ranking.values().stream().filter(o -> o.rating > p.rating).count();
    }

    // ---- messages and reviews

    private static Object[] messages(String body) {
        JsonElement seen;
        try {
            seen = JsonParser.parseString(body).getAsJsonObject().get("seen");
        } catch (RuntimeException e) {
            return json(400, "not a JSON object");
        }
        List<String> seenIds = new ArrayList<>();
        if (seen != null && seen.isJsonArray()) for (JsonElement id : seen.getAsJsonArray()) seenIds.add(id.getAsString());
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> msg : messages.entrySet())
            if (!seenIds.contains(msg.getKey())) list.add(msg.getValue());
        JsonObject r = new JsonObject();
        r.add("messages", list);
        return json(200, r);
    }

    private static Object[] review(String body) {
        try {
            JsonObject status = JsonParser.parseString(body).getAsJsonObject();
            status.get("status").getAsInt();
            status.get("device_id").getAsString();
            reviews.add(status);
            return json(200, status);
        } catch (RuntimeException e) {
            return json(400, "status and device_id are required");
        }
    }

    // ---- cardsets and pages

    private static final int[] SHEET_OF_RANK = {0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3};
    private static final int[] ROW_IN_SHEET = {0, 1, 2, 3, 0, 1, 2, 0, 1, 2, 3, 0, 1};

    /** Cards are laid out as CardsParameters.getSheetIndexAndRect reads them, a suit a column. */
    private static Object[] cardset(String type, boolean preview, int w, int h, boolean zip) throws IOException {
        int sheets = w > 195 ? 4 : 1, columns = w > 90 && w <= 195 ? 2 : 1;
        if (w < 1 || h < 1 || w > 600 || h > 900 || !preview && zip != (sheets > 1))
            return new Object[]{404, "text/plain", "no such cardset file"};
        BufferedImage src = ImageIO.read(new File(RES, type.equals("xxl") ? "largecardset300x450.png" : "sourcecardset300x450.png"));
        BufferedImage grid = new BufferedImage(w * 4, h * 13, BufferedImage.TYPE_INT_ARGB);
        grid.createGraphics().drawImage(src, 0, 0, w * 4, h * 13, null);
        if (preview) return new Object[]{200, "image/png", png(grid.getSubimage(0, 0, w * 3, h))};
        BufferedImage[] out = new BufferedImage[sheets];
        for (int rank = 0; rank < 13; rank++) {
            int sheet = sheets > 1 ? SHEET_OF_RANK[rank] : 0;
            int row = sheets > 1 ? ROW_IN_SHEET[rank] : columns == 2 ? rank % 7 : rank;
            int column = columns == 2 && rank >= 7 ? 4 : 0;
            if (out[sheet] == null) out[sheet] = new BufferedImage(w * 4 * columns,
                h * (sheets > 1 ? new int[]{4, 3, 4, 2}[sheet] : 13 / columns + 13 % columns), BufferedImage.TYPE_INT_ARGB);
            out[sheet].createGraphics().drawImage(grid.getSubimage(0, rank * h, w * 4, h), column * w, row * h, null);
        }
        if (!zip) return new Object[]{200, "image/png", png(out[0])};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (int i = 0; i < sheets; i++) {
                z.putNextEntry(new ZipEntry("cards" + w + "x" + h + "n-" + i + ".png"));
                z.write(png(out[i]));
                z.closeEntry();
            }
        }
        return new Object[]{200, "application/zip", bytes.toByteArray()};
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** Any other page: the per-deal figures counted so far, of one game when the query names it. */
    private static Object[] page(String path, Map<String, String> query) {
        StringBuilder html = new StringBuilder("<html><body><h1>").append(path.replace("<", "&lt;"))
            .append("</h1><h2 id=\"statsPerDealHeader\">Stats per deal</h2><table>")
            .append("<tr><th>Deal</th><th>Attempted</th><th>Solved</th><th>Best moves</th></tr>");
        for (Map.Entry<String, Deal> e : deals.entrySet()) {
            if (query.containsKey("game") && !e.getKey().startsWith(query.get("game") + "/")) continue;
            html.append("<tr><td>").append(e.getKey().replace("<", "&lt;")).append("</td><td>").append(e.getValue().attempted)
                .append("</td><td>").append(e.getValue().solved).append("</td><td>").append(e.getValue().minMoves).append("</td></tr>");
        }
        return new Object[]{200, "text/html; charset=utf-8", html.append("</table></body></html>").toString()};
    }
}
