/*
 * Shows a player's score for confirmation and uploads it in one HTTP request. setResult must be
 * called first: it stores the score and name, lists them with the email and country from
 * midlet.optionsScreen, and adds OK. Pressing OK, or Try Again after a failure, starts a new
 * thread running sendScore. sendScore builds the query string and sends it, then either returns to
 * the game canvas or shows a failure message with Try Again. Cancel empties the form and returns
 * to the canvas at any point.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class ScoreSubmitForm extends Form implements CommandListener, Runnable {
    public Command cancelCommand;
    public Command okCommand;
    public Command retryCommand;
    public GMIDlet midlet;
    public HttpConnection connection;
    public int score;
    public String playerName;
    /**
     * Counts OK and Try Again presses since the last reset; only the step from 0 to 1 starts an
     * upload, so extra presses while waiting do nothing.
     */
    public int state;

    public ScoreSubmitForm(GMIDlet game) {
        super("Submit Points");
        this.midlet = game;
        this.okCommand = new Command("OK", Command.SCREEN, 1);
        this.retryCommand = new Command("Try Again", Command.SCREEN, 1);
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    private void startSubmit() {
        new Thread(this).start();
    }

    /**
     * Percent-encodes the UTF-8 bytes, keeping ASCII letters, digits and - _ . * as they are, so
     * "A b" becomes "A%20b" and "é" becomes "%C3%A9". A null value is encoded as the text "null".
     */
    private static String encodeParam(String value)
            throws java.io.UnsupportedEncodingException {
        byte[] bytes = String.valueOf(value).getBytes("UTF-8");
        StringBuffer sb = new StringBuffer();
        String hex = "0123456789ABCDEF";
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
                    || (b >= '0' && b <= '9') || b == '-' || b == '_'
                    || b == '.' || b == '*') {
                sb.append((char) b);
            } else {
                sb.append('%');
                // High nibble first, then low nibble.
                sb.append(hex.charAt(b >> 4));
                sb.append(hex.charAt(b & 15));
            }
        }
        return sb.toString();
    }

    public final void run() {
        this.sendScore();
    }

    private void sendScore() {
        try {
            String str = "http://scores.example/backend/"
                    + "scoresubmission.asp?game=" + midlet.gameName;
            // Spaces become underscores before encoding, so they arrive as '_' rather than %20.
            str = str + "&name=" + encodeParam(this.playerName.replace(' ', '_'));
            str = str + "&score=" + this.score;
            str = str + "&series=" + midlet.screenSize;
            str = str + "&email=" + encodeParam(midlet.optionsScreen.email);
            str = str + "&country=" + encodeParam(midlet.optionsScreen.country);
            str = str + "&UID=" + midlet.startMode;
            System.out.println("subPoints=" + str);
            connection = (HttpConnection) Connector.open(str);
            // getResponseCode makes the request go out and waits for the reply; an IOException
            // from it jumps to the catch.
            connection.getResponseCode();

            while (this.size() > 0) {
                this.delete(this.size() - 1);
            }

            this.removeCommand(this.okCommand);
            this.removeCommand(this.retryCommand);
            GMIDlet.gameCanvas.selectedItem = 0;
            GMIDlet.display.setCurrent(GMIDlet.gameCanvas);
        } catch (Exception e) {
            e.printStackTrace();

            this.removeCommand(this.okCommand);
            this.addCommand(this.retryCommand);

            while (this.size() >= 1) {
                this.delete(this.size() - 1);
            }

            // Back to 0 so the next Try Again press starts another upload.
            this.state = 0;
            this.append("Connection Failed\n");
        } finally {
            try {
                // Exceptions from close, including a null connection, are ignored.
                connection.close();
            } catch (Exception e) {
            }
        }

    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == this.cancelCommand) {
            while (this.size() > 0) {
                this.delete(this.size() - 1);
            }

            this.removeCommand(this.okCommand);
            this.removeCommand(this.retryCommand);
            GMIDlet.gameCanvas.selectedItem = 0;
            GMIDlet.display.setCurrent(GMIDlet.gameCanvas);
            this.state = 0;
        } else if (cmd == this.okCommand) {
            ++this.state;
            if (this.state == 1) {
                this.append("Submitting your score please wait...");
                this.startSubmit();
            }
        } else if (cmd == this.retryCommand) {
            ++this.state;
            if (this.state == 1) {
                // Keeps only the first item, the failure message, above the new wait text.
                while (this.size() > 1) {
                    this.delete(this.size() - 1);
                }

                this.append("Submitting your score please wait...");
                this.startSubmit();
            }
        }

    }

    /**
     * Appends without clearing, so it relies on Cancel or a successful upload having emptied the
     * form; resetting state re-arms OK.
     */
    public final void setResult(int result, String pName) {
        this.score = result;
        this.state = 0;
        this.playerName = new String(pName);
        this.append("Name: " + pName + "\n" + "Email: "
                + midlet.optionsScreen.email + "\n" + "Country: "
                + midlet.optionsScreen.country + "\n" + "Score: " + this.score
                + "\n");
        this.addCommand(this.okCommand);
    }
}
