/*
 * Starts the MIDlet, presses up from the first item to wrap to EXIT, selects it, and checks that
 * the emulator's current MIDlet changed.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Host.start();
        assertSame(GMIDlet.instance, MIDletBridge.getCurrentMIDlet());
        Host.press(-1); // EXIT, the last item
        Host.press(-5);
        assertNotSame(GMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
