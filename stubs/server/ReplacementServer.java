/*
 * Replacement server for the app's three web services (apps.crosscheck.example,
 * apps.meldedienst.example, apps.provider.example), which can't be had here. It serves their six
 * paths over HTTPS on 127.0.0.1:443 and does their work: it stores the reports posted to it (in
 * memory, so a new server holds none), counts them, lists those inside a box, adds likes, and
 * counts reports per municipality and canton from gemeinden.csv beside it. Each stored report is
 * printed as one line.
 *
 * Start, from the project's folder: java stubs/server/ReplacementServer.java KEYSTORE PASSWORD
 * (a PKCS12 key store whose certificate names the three hosts; the build makes target/crosscheck.p12).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReplacementServer {
    record Meldung(int id, String erfasst, int lat, int lng, Map<String, String> fields, int[] likes) {
        String json() {
            return "{\"id\":" + id + ",\"likes\":" + likes[0] + ",\"erfasst\":\"" + erfasst
                    + "\",\"geometry\":{\"location\":{\"lat\":" + lat / 1e6 + ",\"lng\":" + lng / 1e6 + "}}}";
        }
    }

    record Gemeinde(String bezeichnung, String kanton, double xmin, double ymin, double xmax, double ymax) {
        long count() {
            return MELDUNGEN.stream().filter(m -> m.lng / 1e6 >= xmin && m.lng / 1e6 <= xmax
                    && m.lat / 1e6 >= ymin && m.lat / 1e6 <= ymax).count();
        }
    }

    /** An answer other than 200. */
    static class Status extends Exception {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final List<Meldung> MELDUNGEN = new ArrayList<>();
    static final List<Gemeinde> GEMEINDEN = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Path.of("stubs/server/gemeinden.csv"));
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(";");
            GEMEINDEN.add(new Gemeinde(f[0], f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]),
                    Double.parseDouble(f[4]), Double.parseDouble(f[5])));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(args[0]), args[1].toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/crosscheckdata/", ReplacementServer::handle);
        server.start();
        System.out.println("listening on 127.0.0.1:443");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String body;
        try {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            switch (exchange.getRequestURI().getPath()) {
                case "/crosscheckdata/Meldung" -> body = store(multipart(exchange));
                case "/crosscheckdata/MeldungenCrossCheckCount" -> {
                    type = "text/plain; charset=utf-8";
                    body = String.valueOf(MELDUNGEN.size());
                }
                case "/crosscheckdata/MeldungenCrossCheckJson" -> body = inBox(query);
                case "/crosscheckdata/MeldungLike" -> body = like(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                case "/crosscheckdata/StatsGemeindenCrossCheckJson" -> body = gemeinden(query.getOrDefault("text", ""));
                case "/crosscheckdata/StatsKantonCrossCheckJson" -> body = kantone();
                default -> throw new Status(404, "no such path");
            }
        } catch (Status e) {
            status = e.code;
            type = "text/plain; charset=utf-8";
            body = e.getMessage();
        } catch (NumberFormatException e) {
            status = 400;
            type = "text/plain; charset=utf-8";
            body = "not a number: " + e.getMessage();
        }
        if (status != 200) {
            System.out.println(status + " " + exchange.getRequestURI() + ": " + body);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String store(Map<String, String> fields) {
        Meldung meldung = new Meldung(MELDUNGEN.size() + 1, LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                Integer.parseInt(fields.get("lat")), Integer.parseInt(fields.get("long")), fields, new int[1]);
        MELDUNGEN.add(meldung);
        System.out.println("Meldung " + meldung.id + " " + fields.toString().replace("\n", "\\n"));
        return "{\"id\":" + meldung.id + "}";
    }

    /** The reports inside the box of two corners (microdegrees) in either order. */
    static String inBox(Map<String, String> q) {
        int lat = Integer.parseInt(q.get("lat")), lat2 = Integer.parseInt(q.get("lat2"));
        int lng = Integer.parseInt(q.get("long")), lng2 = Integer.parseInt(q.get("long2"));
        return MELDUNGEN.stream()
                .filter(m -> m.lat >= Math.min(lat, lat2) && m.lat <= Math.max(lat, lat2)
                        && m.lng >= Math.min(lng, lng2) && m.lng <= Math.max(lng, lng2))
                .map(Meldung::json).collect(Collectors.joining(",", "[", "]"));
    }

    static String like(Map<String, String> fields) throws Status {
        int id = Integer.parseInt(fields.get("meldungid"));
        if (id < 1 || id > MELDUNGEN.size()) {
            throw new Status(404, "no report " + id);
        }
        int[] likes = MELDUNGEN.get(id - 1).likes;
        likes[0]++;
        return "{\"id\":" + id + ",\"likes\":" + likes[0] + "}";
    }

    static String gemeinden(String text) {
        return GEMEINDEN.stream()
                .filter(g -> g.bezeichnung.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)))
                .map(g -> "{\"bezeichnung\":\"" + g.bezeichnung + "\",\"count\":" + g.count() + ",\"xmin\":" + g.xmin
                        + ",\"ymin\":" + g.ymin + ",\"xmax\":" + g.xmax + ",\"ymax\":" + g.ymax + "}")
                .collect(Collectors.joining(",", "[", "]"));
    }

    static String kantone() {
        Map<String, Long> counts = new LinkedHashMap<>();
        for (Gemeinde g : GEMEINDEN) {
            counts.merge(g.kanton, g.count(), Long::sum);
        }
        return counts.entrySet().stream().map(e -> "{\"bezeichnung\":\"" + e.getKey() + "\",\"count\":" + e.getValue() + "}")
                .collect(Collectors.joining(",", "[", "]"));
    }

    /** The fields of an application/x-www-form-urlencoded body or query. */
    static Map<String, String> form(String raw) {
        Map<String, String> fields = new TreeMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    /** The text fields of a multipart/form-data body. */
    static Map<String, String> multipart(HttpExchange exchange) throws IOException, Status {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/form-data") || at < 0) {
            throw new Status(400, "multipart/form-data expected");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new TreeMap<>();
        for (String part : body.split(Pattern.quote("--" + contentType.substring(at + 9).split(";")[0]))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split >= 0 && name.find() && name.start() < split) {
                fields.put(name.group(1), part.substring(split + 4, part.length() - 2));
            }
        }
        return fields;
    }
}
