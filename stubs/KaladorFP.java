import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for KaladorFP, an outside vendor's MIDlet wrapper that cannot be had here.
 * It has only the three calls GMIDlet makes: it reports the first start and each resume,
 * never vetoes a destroy, and leaves the MIDlet to notify its own destruction.
 */
public final class KaladorFP {
    private static boolean started;

    // 0 on the first start, 2 on each later start (a resume)
    public static int fp_startApp(MIDlet midlet) {
        if (started) {
            return 2;
        }
        started = true;
        return 0;
    }

    public static boolean fp_destroyApp(boolean unconditional) {
        return false;
    }

    public static boolean fp_notifyDestroyed() {
        return false;
    }
}
