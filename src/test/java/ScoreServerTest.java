/*
 * Runs the score flows over HTTP by pointing the JVM's proxy settings at one free port. That port
 * first has nothing listening, then ScoreServer, then a hand-built HttpServer. Scores go in
 * through ScoreSubmitForm and are read back through GlobalScoreForm's eleven items and
 * HighScoreTable's scores array. Each flow waits for the display to come back to the canvas.
 * Servers are stopped in finally, so the port is free again for the next test.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// GLOBAL SCORECARD, HighScoreTable and score submission against the score server's stand-in
public class ScoreServerTest {
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Reserves a free port and closes it, so the port can be bound again by a server; the
        // proxy properties are set before Host.start.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        Host.start();
    }

    /**
     * setResult fills in score and name, the form is shown, and OK is pressed on it.
     */
    private static void submit(int score, String name) {
        ScoreSubmitForm form = GMIDlet.instance.scoreSubmitForm;
        form.setResult(score, name);
        GMIDlet.display.setCurrent(form);
        form.commandAction(form.okCommand, form);
    }

    private static String text(GlobalScoreForm form, int i) {
        return ((StringItem) form.get(i)).getText();
    }

    // the scorecard's two filled rows, its empty ones, and Back to the canvas
    private static void checkScorecard(String first, String second) {
        openScorecard();
        GlobalScoreForm card = GMIDlet.instance.globalScoreForm;
        // Waits for all 11 items. Items 1 and 2 hold the two filled rows, and items 3 to 10 read
        // No player played.
        Host.waitFor(() -> card.size() == 11);
        assertEquals(first, text(card, 1));
        assertEquals(second, text(card, 2));
        assertEquals("No player played", text(card, 3));
        assertEquals("No player played", text(card, 10));
        card.commandAction((Command) Host.field(card, "backCommand"), card);
        Host.waitFor(() -> GMIDlet.display.getCurrent() == GMIDlet.gameCanvas);
    }

    private static void openScorecard() {
        GMIDlet.gameCanvas.showMenu(GameCanvas.MAIN_MENU);
        // -2 presses move the selection to item 4, the scorecard, and -5 opens it.
        while (GMIDlet.gameCanvas.selectedItem != 4) {
            Host.press(-2);
        }
        Host.press(-5);
    }

    @Test
    public void scoresReachTheServerOnceItListensAndShowBestFirst() throws Exception {
        // nothing listening: the scorecard's error, and Try Again on the submission
        openScorecard();
        // With no listener, an Alert is shown, and the display later returns to the canvas by
        // itself.
        Host.waitFor(() -> GMIDlet.display.getCurrent() instanceof Alert);
        Host.waitFor(() -> GMIDlet.display.getCurrent() == GMIDlet.gameCanvas);
        HighScoreTable offline = new HighScoreTable(GMIDlet.instance, GMIDlet.gameCanvas);
        offline.loadScores();
        // loadScores leaves scores null when the server cannot be reached.
        assertNull("the result screen shows the retrieval error", offline.scores);
        ScoreSubmitForm form = GMIDlet.instance.scoreSubmitForm;
        submit(5, "ANN LEE");
        // The failed submission leaves a single StringItem starting with Connection Failed. Once
        // the server is up, retry sends it again, and the form is emptied.
        Host.waitFor(() -> form.size() == 1 && ((StringItem) form.get(0)).getText().startsWith("Connection Failed"));

        HttpServer server = ScoreServer.start(port);
        try {
            form.commandAction(form.retryCommand, form);
            Host.waitFor(() -> form.size() == 0 && GMIDlet.display.getCurrent() == GMIDlet.gameCanvas);
            submit(9, "BOB");
            Host.waitFor(() -> form.size() == 0 && GMIDlet.display.getCurrent() == GMIDlet.gameCanvas);
            // A score sent under another game name must not show in this game's lists, so gameName
            // is set back before they are read.
            GMIDlet.instance.gameName = "OtherGame";
            submit(99, "EVE");
            Host.waitFor(() -> form.size() == 0 && GMIDlet.display.getCurrent() == GMIDlet.gameCanvas);
            GMIDlet.instance.gameName = "AddictedToPool";

            // Scores come back highest first, and the space in the submitted name comes back as an
            // underscore.
            checkScorecard("1. BOB - 9\n", "2. ANN_LEE - 5\n");

            HighScoreTable table = new HighScoreTable(GMIDlet.instance, GMIDlet.gameCanvas);
            table.loadScores();
            // HighScoreTable reads rows of rank, name and score, and its third slot stays null
            // with only two scores for this game.
            assertEquals("1 BOB 9", table.scores[0]);
            assertEquals("2 ANN_LEE 5", table.scores[1]);
            assertNull(table.scores[2]);
        } finally {
            server.stop(0);
        }
    }

    // a server's answer of two scores, in two parts
    @Test
    public void scorecardReadsAShortAnswerThatArrivesInParts() throws Exception {
        // This handler ignores the path's query and always answers two name~~score pairs. It
        // flushes the first 5 bytes and sends the rest 300 ms later, so the scorecard has to
        // gather a body split across reads.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/backend/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "ANN~~7~~BOB~~3".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, 5);
                out.flush();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                out.write(body, 5, body.length - 5);
                out.close();
            }
        });
        server.start();
        try {
            checkScorecard("1. ANN - 7\n", "2. BOB - 3\n");
        } finally {
            server.stop(0);
        }
    }
}
