// Stand-in for the app's backend, which is not to be had: a small working server (JDK only) that
// answers every method the app sends from the data set in stubs/server/data.tsv, keeps
// favourites, ratings, views, downloads and reports in memory, and serves plain one-colour PNGs
// and two-frame GIFs. HTTPS on loopback with its own self-signed certificate, made with keytool.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final int PAGE_SIZE = 6;
    static final int GIF_W = 160, GIF_H = 90;
    static final String STORE_PASS = "stubpass";

    /** One row of the data set: a category, wallpaper, GIF or user. */
    static class Row {
        String kind;
        String[] f;
        int views, downloads;
        Map<String, Float> rates = new HashMap<>();
        Set<String> favouriteOf = new HashSet<>();

        float average() {
            if (rates.isEmpty()) return Float.parseFloat(kind.equals("gif") ? f[4] : f[7]);
            float sum = 0;
            for (float r : rates.values()) sum += r;
            return sum / rates.size();
        }
    }

    public static final List<String[]> reports = new ArrayList<>();
    static final List<Row> rows = new ArrayList<>();
    /** How many of the next GIF downloads break off halfway, as a dropped connection does. */
    public static volatile int cutGifs;
    static HttpsServer server;
    static String base;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Stand-in server at " + base + "/ (Ctrl-C stops it)");
    }

    /** Starts the server once, and makes this JVM trust its certificate. */
    public static synchronized void start(int port) throws Exception {
        if (server != null) return;
        File dir = new File("target/stub-server");
        File keys = new File(dir, "keys.p12"), trust = new File(dir, "trust.p12");
        if (!trust.exists()) makeCertificate(dir, keys, trust);
        // The self-signed certificate is made trusted for the whole JVM through these system
        // properties, which a server with a certificate the platform already trusts would not
        // need; the default SSL context reads them when it is first made, so start has to run
        // before the first HTTPS call.
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        load();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        base = "https://localhost:" + port;
    }

    static void makeCertificate(File dir, File keys, File trust) throws Exception {
        dir.mkdirs();
        File cert = new File(dir, "cert.pem");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASS);
        run(keytool, "-exportcert", "-rfc", "-alias", "stub", "-keystore", keys.getPath(),
                "-storepass", STORE_PASS, "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(),
                "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASS);
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IllegalStateException(new String(out));
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Reloads the data set: favourites, ratings, views, downloads, reports and cut-offs start afresh. */
    public static synchronized void load() throws Exception {
        rows.clear();
        cutGifs = 0;
        reports.clear();
        for (String line : Files.readAllLines(Paths.get("stubs/server/data.tsv"))) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            Row row = new Row();
            row.f = line.split("\t");
            row.kind = row.f[0];
            if (row.kind.equals("wallpaper")) row.views = Integer.parseInt(row.f[5]);
            if (row.kind.equals("gif")) row.views = Integer.parseInt(row.f[3]);
            rows.add(row);
        }
    }

    static List<Row> all(String kind) {
        List<Row> list = new ArrayList<>();
        for (Row r : rows) if (r.kind.equals(kind)) list.add(r);
        return list;
    }

    static Row find(String kind, String id) {
        for (Row r : all(kind)) if (r.f[1].equals(id)) return r;
        return null;
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // While cutGifs is above zero, each GIF request counts it down, answers 200 with a chunked
        // body, writes only half of the GIF's bytes and then throws, so the download breaks off
        // the way a dropped connection would.
        if (path.startsWith("/gif/") && cutGifs > 0) {
            cutGifs--;
            byte[] gif = image(find("gif", path.replaceAll("\\D", "")));
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(gif, 0, gif.length / 2);
            ex.getResponseBody().flush();
            throw new IOException("GIF download cut off");
        }
        try {
            byte[] body;
            String type;
            if (path.startsWith("/img/") || path.startsWith("/gif/")) {
                String name = path.substring(5, path.lastIndexOf('.'));
                Row row = find(path.startsWith("/gif/") ? "gif" : name.startsWith("c") ? "category" : "wallpaper",
                        name.replaceAll("\\D", ""));
                if (row == null) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                body = image(row);
                type = row.kind.equals("gif") ? "image/gif" : "image/png";
            } else {
                String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> p = new HashMap<>();
                for (String pair : form.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                synchronized (StubServer.class) {
                    body = ("{\"HD_WALLPAPER\":" + answer(p) + "}").getBytes(StandardCharsets.UTF_8);
                }
                type = "application/json";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static String arg(Map<String, String> p, int i) {
        return p.getOrDefault("arg" + i, "");
    }

    /** The answer's array for one request. */
    static String answer(Map<String, String> p) throws Exception {
        String method = p.getOrDefault("method_name", "");
        int page = Integer.parseInt(p.getOrDefault("page", "0"));
        String user = method.equals("get_category") ? arg(p, 2) : arg(p, 11);
        if (!user.isEmpty() && find("user", user) == null) {
            return "[" + status("-1", "Unauthorised access") + "]";
        }
        String type = arg(p, 2);
        switch (method) {
            case "get_home": {
                List<Row> recent = new ArrayList<>();
                for (String id : arg(p, 1).replaceAll("[\\[\\]\" ]", "").split(",")) {
                    Row r = find("wallpaper", id);
                    if (r != null && r.f[3].equals(type)) recent.add(r);
                }
                List<Row> featured = new ArrayList<>();
                for (Row r : walls(type)) if (r.f[9].equals("1")) featured.add(r);
                StringBuilder t = new StringBuilder("[");
                int n = 0;
                for (Row r : walls(type)) for (String tag : r.f[8].split(",")) {
                    t.append(n++ > 0 ? "," : "").append("{\"tid\":\"").append(n).append("\",\"tag\":")
                            .append(q(tag)).append("}");
                }
                return "[{\"featured_wallpaper\":" + wallArray(featured, user, -1)
                        + ",\"latest_wallpaper\":" + wallArray(sorted(walls(type), "latest"), user, -1)
                        + ",\"popular_wallpaper\":" + wallArray(sorted(walls(type), "views"), user, -1)
                        + ",\"recent_wallpapers\":" + wallArray(recent, user, -1)
                        + ",\"category\":" + categories() + ",\"wall_tags\":" + t + "]}]";
            }
            case "get_category":
                return categories();
            case "get_latest":
                return page(sorted(walls(type), "latest"), page, user);
            case "get_wallpaper_most_viewed":
                return page(sorted(walls(type), "views"), page, user);
            case "get_wallpaper_most_rated":
                return page(sorted(walls(type), "rate"), page, user);
            case "get_category_id": {
                List<Row> list = new ArrayList<>();
                for (Row r : walls(type)) if (r.f[2].equals(arg(p, 1))) list.add(r);
                return page(sorted(list, "latest"), page, user);
            }
            case "search_wallpaper":
                return page(matches(walls(type), arg(p, 1)), page, user);
            case "get_latest_gif":
                return page(sorted(all("gif"), "latest"), page, user);
            case "get_gif_wallpaper_most_viewed":
                return page(sorted(all("gif"), "views"), page, user);
            case "get_gif_wallpaper_most_rated":
                return page(sorted(all("gif"), "rate"), page, user);
            case "search_gif":
                return page(matches(all("gif"), arg(p, 1)), page, user);
            case "get_single_gif":
            case "download_gif": {
                Row gif = find("gif", arg(p, 5));
                if (gif == null) return "[]";
                if (method.equals("download_gif")) gif.downloads++;
                else gif.views++;
                return "[{\"id\":" + q(gif.f[1]) + ",\"total_views\":\"" + gif.views + "\",\"total_download\":\""
                        + gif.downloads + "\",\"resolution\":\"" + GIF_W + "X" + GIF_H + "\",\"size\":\""
                        + String.format("%.1f KB", image(gif).length / 1024f) + "\"}]";
            }
            case "get_gif_rate": {
                Row gif = find("gif", arg(p, 5));
                Float rate = gif == null ? null : gif.rates.get(arg(p, 1));
                return "[{\"MSG\":\"\",\"rate\":\"" + (rate == null ? 0 : rate) + "\"}]";
            }
            case "gif_rate": {
                Row gif = find("gif", arg(p, 5));
                if (gif == null) return "[" + status("0", "No such GIF") + "]";
                if (gif.rates.containsKey(arg(p, 1))) {
                    return "[{\"MSG\":\"You have already rated this GIF\",\"rate\":\"" + gif.average() + "\"}]";
                }
                gif.rates.put(arg(p, 1), Float.parseFloat(arg(p, 6)));
                return "[{\"MSG\":\"Thanks for rating\",\"rate\":\"" + gif.average() + "\"}]";
            }
            case "favorite_post": {
                if (user.isEmpty()) return "[" + status("-1", "Please log in") + "]";
                Row item = find(arg(p, 12).equals("gif") ? "gif" : "wallpaper", arg(p, 1));
                if (item == null) return "[" + status("0", "No such item") + "]";
                if (item.favouriteOf.remove(user)) return "[" + status("0", "Removed from favourites") + "]";
                item.favouriteOf.add(user);
                return "[" + status("1", "Added to favourites") + "]";
            }
            case "user_report":
                if (user.isEmpty()) return "[" + status("-1", "Please log in") + "]";
                reports.add(new String[]{user, arg(p, 12), arg(p, 5), arg(p, 4)});
                return "[" + status("1", "Thank you, your report was sent") + "]";
            case "user_login":
                for (Row u : all("user")) {
                    if (u.f[3].equalsIgnoreCase(arg(p, 1)) && u.f[4].equals(arg(p, 2))) {
                        return "[{\"success\":\"1\",\"MSG\":\"Login successful\",\"user_id\":" + q(u.f[1])
                                + ",\"name\":" + q(u.f[2]) + ",\"email\":" + q(u.f[3]) + ",\"auth_id\":" + q(u.f[6]) + "}]";
                    }
                }
                return "[" + status("0", "Email or password is wrong") + "]";
            case "user_profile": {
                Row u = find("user", user);
                if (u == null) return "[" + status("0", "Not logged in") + "]";
                return "[{\"success\":\"1\",\"user_id\":" + q(u.f[1]) + ",\"name\":" + q(u.f[2])
                        + ",\"email\":" + q(u.f[3]) + ",\"phone\":" + q(u.f[5]) + "}]";
            }
            default:
                return "[" + status("0", "Unknown method " + method) + "]";
        }
    }

    static String status(String success, String message) {
        return "{\"success\":" + q(success) + ",\"MSG\":" + q(message) + "}";
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static List<Row> walls(String type) {
        List<Row> list = new ArrayList<>();
        for (Row r : all("wallpaper")) if (r.f[3].equals(type)) list.add(r);
        return list;
    }

    static List<Row> sorted(List<Row> list, String order) {
        List<Row> copy = new ArrayList<>(list);
        Comparator<Row> byId = Comparator.comparingInt(r -> -Integer.parseInt(r.f[1]));
        if (order.equals("views")) copy.sort(Comparator.<Row>comparingInt(r -> -r.views).thenComparing(byId));
        else if (order.equals("rate")) copy.sort(Comparator.<Row>comparingDouble(r -> -r.average()).thenComparing(byId));
        else copy.sort(byId);
        return copy;
    }

    static List<Row> matches(List<Row> list, String query) {
        List<Row> found = new ArrayList<>();
        String needle = query.trim().toLowerCase();
        for (Row r : sorted(list, "latest")) {
            String cat = r.kind.equals("gif") ? "" : find("category", r.f[2]).f[2];
            String tags = r.kind.equals("gif") ? r.f[5] : r.f[8];
            if (!needle.isEmpty() && (tags + "," + cat).toLowerCase().contains(needle)) found.add(r);
        }
        return found;
    }

    /** Pages count from 1; page 0 (as the home asks) means all. */
    static String page(List<Row> list, int page, String user) {
        int from = page <= 0 ? 0 : Math.min(list.size(), (page - 1) * PAGE_SIZE);
        int to = page <= 0 ? list.size() : Math.min(list.size(), from + PAGE_SIZE);
        return wallArray(list.subList(from, to), user, list.size());
    }

    static String categories() {
        StringBuilder b = new StringBuilder("[");
        for (Row c : all("category")) {
            b.append(b.length() > 1 ? "," : "").append("{\"cid\":").append(q(c.f[1])).append(",\"category_name\":")
                    .append(q(c.f[2])).append(",\"category_image\":").append(q(base + "/img/c" + c.f[1] + ".png")).append("}");
        }
        return b.append("]").toString();
    }

    static String wallArray(List<Row> list, String user, int num) {
        StringBuilder b = new StringBuilder("[");
        for (Row r : list) {
            boolean gif = r.kind.equals("gif");
            String url = gif ? base + "/gif/" + r.f[1] + ".gif" : base + "/img/w" + r.f[1] + ".png";
            Row cat = gif ? null : find("category", r.f[2]);
            b.append(b.length() > 1 ? "," : "").append("{\"id\":").append(q(r.f[1]))
                    .append(",\"cid\":").append(q(gif ? "0" : r.f[2]))
                    .append(",\"category_name\":").append(q(gif ? "GIF" : cat.f[2]))
                    .append(",\"wallpaper_image\":").append(q(url))
                    .append(",\"wallpaper_image_thumb\":").append(q(url))
                    .append(",\"total_views\":\"").append(r.views)
                    .append("\",\"total_rate\":\"").append(gif ? r.rates.size() : Integer.parseInt(r.f[6]) + r.rates.size())
                    .append("\",\"rate_avg\":\"").append(r.average())
                    .append("\",\"wall_tags\":").append(q(gif ? r.f[5] : r.f[8]))
                    .append(",\"wallpaper_type\":").append(q(gif ? "GIF" : r.f[3]))
                    .append(",\"wall_colors\":").append(q("#" + (gif ? r.f[2] : r.f[4])))
                    .append(",\"is_favorite\":").append(r.favouriteOf.contains(user));
            if (num >= 0) b.append(",\"num\":\"").append(num).append("\"");
            b.append("}");
        }
        return b.append("]").toString();
    }

    /** A one-colour PNG in the wall type's shape, or a two-frame GIF whose second frame is darker. */
    static byte[] image(Row row) throws IOException {
        Color color = new Color(Integer.parseInt(row.kind.equals("gif") ? row.f[2]
                : row.kind.equals("category") ? row.f[3] : row.f[4], 16));
        String type = row.kind.equals("wallpaper") ? row.f[3] : "";
        int w = type.equals("Portrait") ? 90 : type.equals("Landscape") ? 160 : 120;
        int h = type.equals("Portrait") ? 160 : type.equals("Landscape") ? 90 : 120;
        if (row.kind.equals("gif")) {
            w = GIF_W;
            h = GIF_H;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!row.kind.equals("gif")) {
            ImageIO.write(solid(w, h, color), "png", out);
            return out.toByteArray();
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new IIOImage(solid(w, h, color), null, null), null);
            writer.writeToSequence(new IIOImage(solid(w, h, color.darker()), null, null), null);
            writer.endWriteSequence();
        }
        return out.toByteArray();
    }

    static BufferedImage solid(int w, int h, Color color) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) image.setRGB(x, y, color.getRGB());
        return image;
    }
}
