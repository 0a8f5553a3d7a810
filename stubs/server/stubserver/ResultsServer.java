// Replacement for the results, stats and flags servers (legacy-server.example,
// app-server.example, secure-server.example, stats-server.example), which can't be had here. It
// listens on 127.0.0.1, port 80 for http and 443 for https (stubs/server/server.p12), and
// computes each answer from stubs/server/draws.csv and flags.json in the formats that the app
// parses. stubs/server/hosts points the host names here (jdk.net.hosts.file); trust.p12 trusts its
// certificate (javax.net.ssl.trustStore).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ResultsServer {
    private static final String MARKER = "BRIROVEL_MARKSIX@";
    private static final Path dir = Path.of(System.getProperty("stub.server.dir", "stubs/server"));
    /** Each request as scheme, host, path and query, for a look at who asked what. */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final HttpsServer https;

    public ResultsServer() throws Exception {
        InetSocketAddress local = new InetSocketAddress("127.0.0.1", 80);
        http = HttpServer.create(local, 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("server.p12").toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new ResultsServer();
        System.out.println("Replacement results server on 127.0.0.1:80 and :443");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        requests.add((exchange instanceof HttpsExchange ? "https://" : "http://")
                + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
        String body;
        List<String[]> draws = readDraws();
        if (path.equals("/marksix.php") && query.contains("v=5") || path.endsWith("/data.txt")) {
            body = MARKER + latest(draws);
        } else if (path.equals("/marksix.php") && query.contains("v=12") || path.endsWith("/last10.txt")) {
            body = MARKER + String.join("\n", records(draws.subList(0, Math.min(10, draws.size()))));
        } else if (path.endsWith("/stat.txt")) {
            body = stats(draws);
        } else if (path.equals("/m6histjson.php")) {
            StringJoiner json = new StringJoiner("\",\"", "[\"", "\"]");
            records(draws).forEach(json::add);
            body = json.toString();
        } else if (path.equals("/m6gk.php")) {
            body = Files.readString(dir.resolve("flags.json")).trim();
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static List<String[]> readDraws() throws IOException {
        List<String[]> draws = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve("draws.csv"))) {
            if (!line.isBlank() && !line.startsWith("#"))
                draws.add(line.split(","));
        }
        return draws;
    }

    /** "number,date,seven balls" a draw. */
    private static List<String> records(List<String[]> draws) {
        List<String> lines = new ArrayList<>();
        for (String[] d : draws)
            lines.add(String.join(",", List.of(d).subList(0, 9)));
        return lines;
    }

    /**
     * The newest draw's 15 fields: number, date, seven balls, the number of draws on file, the
     * three prizes, the next cutoff (the next Tuesday, Thursday or Saturday at 9:15 pm) and the
     * next jackpot (18 million, and 10 million more for each newest draw that nobody won).
     */
    private static String latest(List<String[]> draws) {
        String[] d = draws.get(0);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 21);
        next.set(Calendar.MINUTE, 15);
        next.set(Calendar.SECOND, 0);
        while (next.before(Calendar.getInstance()) || !List.of(Calendar.TUESDAY, Calendar.THURSDAY,
                Calendar.SATURDAY).contains(next.get(Calendar.DAY_OF_WEEK)))
            next.add(Calendar.DAY_OF_MONTH, 1);
        int rollovers = 0;
        while (rollovers < draws.size() && draws.get(rollovers)[9].startsWith("-"))
            rollovers++;
        return String.join(",", List.of(d).subList(0, 9)) + "," + draws.size() + "," + d[9] + "," + d[10]
                + "," + d[11] + "," + new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(next.getTime())
                + ",$" + (18000000 + 10000000 * rollovers);
    }

    /** How often each number came out, the special ball included, most often first. */
    private static String stats(List<String[]> draws) {
        int[] counts = new int[50];
        for (String[] d : draws)
            for (int i = 2; i <= 8; i++)
                counts[Integer.parseInt(d[i])]++;
        List<Integer> numbers = new ArrayList<>();
        for (int n = 1; n <= 49; n++)
            numbers.add(n);
        numbers.sort((a, b) -> counts[b] - counts[a]);
        StringBuilder html = new StringBuilder("<html><!-- BRIROVEL --><body><h3>近" + draws.size()
                + "期出現次數</h3><table><tr><th>號碼</th><th>次數</th></tr>");
        for (int n : numbers)
            html.append("<tr><td>").append(n).append("</td><td>").append(counts[n]).append("</td></tr>");
        return html.append("</table></body></html>").toString();
    }
}
