/*
 * Stand-in for the backend of Live Mobile Traffic Cam, which cannot be had: the OTA/licence
 * server, the camera server, the travel-mode city list and the ad server, in one small HTTP
 * server on 127.0.0.1. Its data is stubs/data.txt and the images in stubs/img; every answer is
 * made from the request and that data. The licence part always refuses and makes no key.
 *
 * Start from the project's root: java stubs/StandIn.java [port] (8765, as the JAD says).
 */
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandIn {
    static final File DIR = new File("stubs");
    /** camera-server path -> key -> fields of its G or C line */
    static final Map<String, Map<String, String[]>> servers = new LinkedHashMap<>();
    static final List<String[]> cities = new ArrayList<>();
    static final List<String[]> ads = new ArrayList<>();
    static String splash;
    static final AtomicInteger users = new AtomicInteger(), videos = new AtomicInteger(), adTurn = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        Map<String, String[]> server = null;
        for (String line : Files.readAllLines(new File(DIR, "data.txt").toPath())) {
            int space = line.indexOf(' ');
            if (line.startsWith("#") || space < 0) continue;
            String kind = line.substring(0, space);
            String[] f = line.substring(space + 1).split(";", -1);
            switch (kind) {
                case "server": servers.put(f[0], server = new LinkedHashMap<>()); break;
                case "G": case "C": server.put(f[0], f); break;
                case "city": cities.add(f); break;
                case "ad": ads.add(f); break;
                case "splash": splash = f[0]; break;
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", StandIn::handle);
        http.start();
        System.out.println("StandIn listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (servers.containsKey(path)) {
                Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
                System.out.println("camera " + path + " " + form);
                camera(servers.get(path), form, out);
            } else if (path.equals("/ota_handler.php") && "register".equals(q.get("action"))) {
                System.out.println("register " + q + ": refused");
                text(out, "0");
            } else if (path.equals("/update_handler.php") && "update_available".equals(q.get("action"))) {
                System.out.println("update_available " + q + ": licence invalid");
                text(out, "4");
                if (q.containsKey("w") && q.containsKey("h")) {
                    image(out, png(new String[] {splash}, Integer.parseInt(q.get("w")), Integer.parseInt(q.get("h"))));
                }
            } else if (path.equals("/update_handler.php") && "download".equals(q.get("action"))) {
                System.out.println("download: would text " + q.get("msisdn"));
            } else if (path.equals("/tm")) {
                StringBuilder s = new StringBuilder();
                for (String[] c : cities) {
                    s.append(s.length() > 0 ? ";" : "").append(c[0]).append(";http://").append(ex.getRequestHeaders().getFirst("Host")).append(c[1]);
                }
                bytesLE(out, s.toString().getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.endsWith("/ads/next")) {
                String[] ad = ads.get(adTurn.getAndIncrement() % ads.size());
                String link = ad[4].startsWith("/") ? "http://" + ex.getRequestHeaders().getFirst("Host") + ad[4] : ad[4];
                byte[] png = png(new String[] {ad[3]}, Integer.parseInt(q.get("width")), Integer.parseInt(q.get("height")));
                intLE(out, Integer.parseInt(ad[0]));
                intLE(out, Integer.parseInt(ad[1]));
                bytesLE(out, ad[2].getBytes(StandardCharsets.ISO_8859_1));
                bytesLE(out, png);
                bytesLE(out, link.getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.endsWith("/clicks")) {
                System.out.println("ad click " + q);
            } else {
                System.out.println("not served: " + ex.getRequestURI());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        ex.sendResponseHeaders(200, out.size() == 0 ? -1 : out.size());
        ex.getResponseBody().write(out.toByteArray());
        ex.close();
    }

    /** The events of one camera-server request: U, then a list's G (the key it came from, or was browsing, selected), or a camera's route, its list and its frames. */
    static void camera(Map<String, String[]> data, Map<String, String> form, ByteArrayOutputStream out) throws IOException {
        if (form.getOrDefault("user", "").isEmpty()) {
            out.write('U');
            text(out, "user" + users.incrementAndGet());
        }
        String to = form.getOrDefault("to", "");
        String[] entry = data.get(to);
        if (entry == null) return;
        if (to.startsWith("C")) {
            String parent = parentOf(data, to);
            String[] siblings = data.get(parent);
            List<String> route = new ArrayList<>();
            for (int i = 3; i < siblings.length; i++) {
                if (siblings[i].startsWith("C")) route.add(siblings[i]);
            }
            for (int i = 0; i < route.size(); i++) {
                out.write('C');
                text(out, route.get(i));
                text(out, data.get(route.get(i))[1]);
                text(out, parent);
                text(out, i > 0 ? route.get(i - 1) : "");
                text(out, i + 1 < route.size() ? route.get(i + 1) : "");
            }
            list(data, parent, to, out);
            String[] images = new String[Math.min(entry.length - 2, Integer.parseInt(form.get("frames")))];
            System.arraycopy(entry, 2, images, 0, images.length);
            out.write('V');
            text(out, "video" + videos.incrementAndGet());
            out.write(images.length);
            image(out, png(images, Integer.parseInt(form.get("width")), Integer.parseInt(form.get("height"))));
        } else {
            list(data, to, form.getOrDefault("from", "").isEmpty() ? form.get("browse") : form.get("from"), out);
        }
    }

    static void list(Map<String, String[]> data, String key, String selected, ByteArrayOutputStream out) throws IOException {
        String[] g = data.get(key);
        out.write('G');
        text(out, g[0]);
        text(out, g[1]);
        text(out, g[2]);
        int index = 0;
        for (int i = 3; i < g.length; i++) {
            if (g[i].equals(selected)) index = i - 3;
        }
        out.write(index);
        out.write(g.length - 3);
        for (int i = 3; i < g.length; i++) {
            text(out, g[i]);
            text(out, data.get(g[i])[1]);
        }
    }

    static String parentOf(Map<String, String[]> data, String key) {
        for (String[] g : data.values()) {
            for (int i = 3; g[0].startsWith("G") && i < g.length; i++) {
                if (g[i].equals(key)) return g[0];
            }
        }
        throw new IllegalStateException("no list holds " + key);
    }

    /** The named images, each scaled to width x height, side by side in one PNG. */
    static byte[] png(String[] names, int width, int height) throws IOException {
        BufferedImage strip = new BufferedImage(width * names.length, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        for (int i = 0; i < names.length; i++) {
            g.drawImage(ImageIO.read(new File(DIR, "img/" + names[i])), i * width, 0, width, height, null);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(strip, "png", png);
        return png.toByteArray();
    }

    static void text(ByteArrayOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b.length);
        out.write(b);
    }

    /** "image": 3-byte big-endian length, then the PNG. */
    static void image(ByteArrayOutputStream out, byte[] png) throws IOException {
        out.write(png.length >> 16); out.write(png.length >> 8); out.write(png.length);
        out.write(png);
    }

    static void intLE(ByteArrayOutputStream out, int v) {
        out.write(v); out.write(v >> 8); out.write(v >> 16); out.write(v >> 24);
    }

    /** A little-endian 4-byte length, then the bytes. */
    static void bytesLE(ByteArrayOutputStream out, byte[] b) throws IOException {
        intLE(out, b.length);
        out.write(b);
    }

    static Map<String, String> query(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
        }
        return m;
    }
}
