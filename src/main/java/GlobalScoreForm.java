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
    private String[][] scores;
    private String rawData;
    private Command backCommand;
    public HttpConnection connection;
    private Alert errorAlert;
    public GMIDlet midlet;

    public GlobalScoreForm(GMIDlet game) {
        super("Global Scorecard");
        this.midlet = game;
        this.backCommand = new Command("Back", 2, 1);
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
            this.scores = new String[11][2];
            this.rawData = "";
            String str = "http://scores.example/backend/"
                    + "globalhighscore.asp?game=" + midlet.gameName;
            str = str + "&series=" + midlet.screenSize;
            str = str + "&top=" + 10;
            System.out.println("showScore=" + str);
            this.connection = (HttpConnection) Connector.open(str);
            inputstream = this.connection.openInputStream();
            int i = (int) this.connection.getLength();
            this.connection.getResponseCode();
            int j;
            if (i > 0) {
                byte[] abyte0 = new byte[i];
                new DataInputStream(inputstream).readFully(abyte0);

                for (j = 0; j < abyte0.length; j++) {
                    this.rawData += (char) abyte0[j];
                }
            } else {
                while ((j = inputstream.read()) != -1) {
                    this.rawData += (char) j;
                }
            }

            this.parseScores();
        } catch (Exception exception) {
            GMIDlet.gameCanvas.selectedItem = 0;
            GMIDlet.display.setCurrent(this.errorAlert, GMIDlet.gameCanvas);

            while (this.size() > 0) {
                this.delete(this.size() - 1);
            }

            exception.printStackTrace();
        } finally {
            try {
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
            int x = 0;
            int y = 0;

            int x2;
            this.delete(0);
            this.scores[0][0] = "";

            for (x2 = 0; x2 < this.rawData.length(); x2++) {
                if (this.rawData.charAt(x2) == 126
                        && this.rawData.charAt(x2 + 1) == 126) {
                    ++x2;
                    if (y == 1) {
                        ++x;
                        y = 0;
                    } else {
                        ++y;
                    }

                    this.scores[x][y] = "";
                } else {
                    this.scores[x][y] = this.scores[x][y] + this.rawData.charAt(x2);
                }
            }

            while (this.size() > 0) {
                this.delete(this.size() - 1);
            }

            this.append("Top 10 scores\n");

            for (x2 = 0; x2 < 10; ++x2) {
                if (this.scores[x2][0] != null && this.scores[x2][0].length() != 0
                        && !this.scores[x2][0].equals("null")) {
                    this.append("" + (x2 + 1) + ". " + this.scores[x2][0]
                            + " - " + this.scores[x2][1] + "\n");
                } else if (this.scores[x2][0] == null || this.scores[x2][0].length() == 0
                        || this.scores[x2][0].equals("null")) {
                    this.append("No player played");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.addCommand(this.backCommand);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == this.backCommand) {
            try {
                midlet.globalScoreForm.connection.close();
                midlet.globalScoreForm.connection = null;
                System.gc();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            GMIDlet.gameCanvas.selectedItem = 0;
            GMIDlet.display.setCurrent(GMIDlet.gameCanvas);

            while (this.size() > 0) {
                this.delete(this.size() - 1);
            }

            this.removeCommand(this.backCommand);
        }

    }
}
