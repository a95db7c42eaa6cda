/*
 * Checks that sound clips and vibration follow the SOUND and VIBRATE settings by counting both
 * during a scratch. start names FakeMixer through the javax.sound.sampled.Clip property. It then
 * wraps the emulator's Device in a Proxy that counts vibrate calls and forwards every call to the
 * real device. The test scratches once with the settings as they stand, turns both off, and
 * scratches again expecting no clip and no vibration.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

// sounds and vibration follow SOUND (flag 1) and VIBRATE (flag 2)
public class SoundTest {
    /**
     * Counts vibrate calls seen by the proxy, and is reset to 0 between the two scratches.
     */
    private static int vibrations;

    @BeforeClass
    public static void start() {
        System.setProperty("javax.sound.sampled.Clip", "FakeMixer");
        Host.start();
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] { Device.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations++;
                        }
                        // Every call, vibrate included, still reaches the real device, so only the
                        // counter is added.
                        return method.invoke(device, args);
                    }
                }));
    }

    // a scratch: the cue strikes, drops, and the scratch alerts
    private static void scratch() {
        Host.newGame(true, new Player2("B", 0));
        Host.place(0, 3000, 19904);
        Host.shoot(-1, 0, 1920);
    }

    @Test
    public void soundAndVibrationFollowTheirSettings() {
        synchronized (GMIDlet.gameCanvas) {
            scratch();
            assertTrue("sounds play", FakeMixer.clipsStarted > 0);
            assertTrue("the scratch vibrates", vibrations > 0);

            Host.key(23); // *: SOUND off
            // VIBRATE, flag 2, is cleared straight in Menu.settings. Both counters are then
            // zeroed, so only the second scratch is counted.
            Menu.settings.setFlag((byte) 2, false);
            FakeMixer.clipsStarted = 0;
            vibrations = 0;
            scratch();
            assertEquals("silent", 0, FakeMixer.clipsStarted);
            assertEquals("still", 0, vibrations);
        }
    }
}
