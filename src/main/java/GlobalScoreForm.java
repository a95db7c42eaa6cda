/*
 * Downloads the online top-ten list over HTTP and shows it as form items. run appends a wait
 * message and calls fetch, which reads the whole response into rawData, one char per byte. fetch
 * then hands rawData to parseScores, which splits it into name and score rows and rebuilds the
 * form. A failed download shows an error alert over the game canvas and empties the form. The Back
 * command, added only after parsing, closes the connection and returns to the canvas.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class GlobalScoreForm extends Form implements CommandListener,
        Runnable {
    /**
     * Eleven name/score rows; parseScores shows only the first ten.
     */
    private String[][] scores;
    private String rawData;
    private Command backCommand;
    public HttpConnection connection;
    private Alert errorAlert;
    public GMIDlet midlet;

    public GlobalScoreForm(GMIDlet game) {
        super("Global Scorecard");
        this.midlet = game;
        this.backCommand = new Command("Back", Command.BACK, 1);
        this.errorAlert = new Alert("Connection Error");
        this.errorAlert.setString("Couldn't retrieve data"
                + " from the server.");
        this.errorAlert.setType(AlertType.ERROR);
        this.errorAlert.setTimeout(3000);
        this.setCommandListener(this);
    }

    public final void run() {
        this.append("Please wait while retrieving online scores...");
        this.fetch();
    }

    private void fetch() {
        InputStream inputstream = null;
        try {
            this.scores = null;
            // A fresh array of nulls on each fetch keeps rows from an earlier download out of the
            // list.
            this.scores = new String[11][2];
            this.rawData = "";
            String url = "http://scores.example/backend/"
                    + "globalhighscore.asp?game=" + midlet.gameName;
            url = url + "&series=" + midlet.screenSize;
            url = url + "&top=" + 10;
            System.out.println("showScore=" + url);
            this.connection = (HttpConnection) Connector.open(url);
            inputstream = this.connection.openInputStream();
            // getLength gives -1 when the server sends no length, which switches to reading byte
            // by byte until the end of the stream.
            int length = (int) this.connection.getLength();
            this.connection.getResponseCode();
            int j;
            if (length > 0) {
                byte[] body = new byte[length];
                new DataInputStream(inputstream).readFully(body);

                for (j = 0; j < body.length; j++) {
                    this.rawData += (char) body[j];
                }
            } else {
                while ((j = inputstream.read()) != -1) {
                    this.rawData += (char) j;
                }
            }

            this.parseScores();
        } catch (Exception exception) {
            // Errors from opening or reading land here; the alert shows for 3000 ms, then the
            // canvas returns.
            GMIDlet.gameCanvas.selectedItem = 0;
            GMIDlet.display.setCurrent(this.errorAlert, GMIDlet.gameCanvas);

            while (this.size() > 0) {
                this.delete(this.size() - 1);
            }

            exception.printStackTrace();
        } finally {
            try {
                // inputstream is still null if opening failed; the resulting exception is ignored.
                inputstream.close();
            } catch (Exception ex) {
            }
            try {
                this.connection.close();
                this.connection = null;
                System.gc();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    // Response holds name/score pairs separated by "~~".
    private void parseScores() {
        try {
            int row = 0;
            int column = 0;

            int i;
            // Removes the wait message appended by run; on an empty form this throws, and the
            // catch below still lets Back be added.
            this.delete(0);
            this.scores[0][0] = "";

            // Each "~~" ends a field: column 0 moves to column 1 of the same row, and column 1
            // moves to column 0 of the next row, so "Ann~~120~~Bob~~95" gives rows [Ann, 120] and
            // [Bob, 95]. A lone '~' as the last character, or more than 11 rows, throws and ends
            // the parse in the catch.
            for (i = 0; i < this.rawData.length(); i++) {
                if (this.rawData.charAt(i) == '~'
                        && this.rawData.charAt(i + 1) == '~') {
                    ++i;
                    if (column == 1) {
                        ++row;
                        column = 0;
                    } else {
                        ++column;
                    }

                    // Starting each field as "" stops concatenation from producing a leading
                    // "null", for the same reason the first field was seeded.
                    this.scores[row][column] = "";
                } else {
                    this.scores[row][column] = this.scores[row][column] + this.rawData.charAt(i);
                }
            }

            while (this.size() > 0) {
                this.delete(this.size() - 1);
            }

            this.append("Top 10 scores\n");

            // Row 10 is parsed but never shown. Each row appends exactly one item, and an empty
            // field or the text "null" gets the placeholder.
            for (i = 0; i < 10; ++i) {
                if (this.scores[i][0] != null && this.scores[i][0].length() != 0
                        && !this.scores[i][0].equals("null")) {
                    this.append("" + (i + 1) + ". " + this.scores[i][0]
                            + " - " + this.scores[i][1] + "\n");
                } else if (this.scores[i][0] == null || this.scores[i][0].length() == 0
                        || this.scores[i][0].equals("null")) {
                    this.append("No player played");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Back is added even after a parse error, so the user can always leave the form.
        this.addCommand(this.backCommand);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == this.backCommand) {
            try {
                // A null connection, which fetch leaves after a successful close, throws here; the
                // exception is only printed.
                midlet.globalScoreForm.connection.close();
                midlet.globalScoreForm.connection = null;
                System.gc();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            GMIDlet.gameCanvas.selectedItem = 0;
            GMIDlet.display.setCurrent(GMIDlet.gameCanvas);

            // Emptying the form and removing Back leaves it ready for the next run.
            while (this.size() > 0) {
                this.delete(this.size() - 1);
            }

            this.removeCommand(this.backCommand);
        }

    }
}
