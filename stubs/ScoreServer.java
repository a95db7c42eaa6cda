import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the game's score server (http://scores.example/backend/), which cannot be had here.
 * It keeps the submitted scores in memory, apart by game, and answers the three calls the game makes:
 * scoresubmission.asp, globalhighscore.asp (GlobalScoreForm) and globalhighscore1.asp (HighScoreTable).
 * Start it with: java -cp target/classes ScoreServer PORT
 * and point the game at it with the JVM settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
public final class ScoreServer implements HttpHandler {
    private final Vector scores = new Vector(); // rows of {game, name, score}

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/backend/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("score server on port " + server.getAddress().getPort());
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Hashtable query = new Hashtable();
        String raw = exchange.getRequestURI().getRawQuery();
        String[] pairs = raw == null ? new String[0] : raw.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                query.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        String game = (String) query.get("game");
        StringBuffer answer = new StringBuffer();
        int code = 200;
        if (path.endsWith("/scoresubmission.asp")) {
            String[] row = { game, (String) query.get("name"), "" + Integer.parseInt((String) query.get("score")) };
            synchronized (scores) {
                scores.addElement(row);
            }
            answer.append("OK");
        } else if (path.endsWith("/globalhighscore.asp")) {
            // name~~score pairs, best first, exactly top of them
            Vector best = best(game);
            int top = Integer.parseInt((String) query.get("top"));
            for (int i = 0; i < top; i++) {
                String[] row = i < best.size() ? (String[]) best.elementAt(i) : new String[] { game, "null", "null" };
                answer.append(i > 0 ? "~~" : "").append(row[1]).append("~~").append(row[2]);
            }
        } else if (path.endsWith("/globalhighscore1.asp")) {
            // the best ten as "rank name score" rows
            Vector best = best(game);
            for (int i = 0; i < best.size() && i < 10; i++) {
                String[] row = (String[]) best.elementAt(i);
                answer.append(i > 0 ? "~~" : "").append(i + 1).append(' ').append(row[1]).append(' ').append(row[2]);
            }
        } else {
            code = 404;
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // the game's scores, highest first
    private Vector best(String game) {
        Vector sorted = new Vector();
        synchronized (scores) {
            for (int i = 0; i < scores.size(); i++) {
                String[] row = (String[]) scores.elementAt(i);
                if (!row[0].equals(game)) {
                    continue;
                }
                int at = 0;
                while (at < sorted.size()
                        && Integer.parseInt(((String[]) sorted.elementAt(at))[2]) >= Integer.parseInt(row[2])) {
                    at++;
                }
                sorted.insertElementAt(row, at);
            }
        }
        return sorted;
    }
}
