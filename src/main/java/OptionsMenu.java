/*
 * Collects the player's name, email and country on a form with one OK command. On any command it
 * copies the fields, joins the name, email and the MIDlet's user id with '~' and saves that string
 * through GMIDlet. It then opens the score submit form with the last game's potted count.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Asks the player's name, email and country before the first score is submitted.
 */
public final class OptionsMenu extends Form implements CommandListener {
    public String email;
    public String country;
    private GMIDlet midlet;
    /**
     * The maximum lengths are 20, 40 and 20 characters; the email field uses the platform's
     * email-address input mode.
     */
    private TextField nameField = new TextField("Name", "", 20, TextField.ANY);
    private TextField emailField = new TextField("Email", "", 40, TextField.EMAILADDR);
    private TextField countryField = new TextField("Country", "", 20, TextField.ANY);

    public OptionsMenu(GMIDlet midlet) {
        super("Player");
        this.midlet = midlet;
        append(nameField);
        append(emailField);
        append(countryField);
        addCommand(new Command("OK", Command.OK, 1));
        setCommandListener(this);
    }

    /**
     * Both the command and the displayable are ignored: any command saves the form and moves on.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        email = emailField.getString();
        country = countryField.getString();
        midlet.userName = nameField.getString();
        midlet.userEmail = email;
        GMIDlet.saveUserInfo(midlet.userName + "~" + email + "~" + midlet.userId);
        // The submit form is set up and shown right after saving, so the player goes on to submit
        // without another SELECT.
        midlet.scoreSubmitForm.setResult(GMIDlet.playerResult.potted, midlet.userName);
        GMIDlet.display.setCurrent(midlet.scoreSubmitForm);
    }
}
