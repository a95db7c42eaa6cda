/*
 * Gives the tests a sound device. getMixer returns a dynamic proxy that implements both Mixer and
 * Clip and sends every call to invoke. There, start and loop add to clipsStarted, getLine hands
 * back the proxy itself so the mixer is its own clip, isLineSupported accepts only Clip lines, and
 * every other method returns a zero, false or null default.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound device for the tests (the test machine has none): a mixer whose clips count how often they are started.
 */
public final class FakeMixer extends MixerProvider implements InvocationHandler {
    public static int clipsStarted;
    /**
     * An anonymous subclass is needed because Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("fake", "tests", "counts the clips it starts", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Mixer.class, Clip.class }, this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        // start and loop each count once per call, whatever loop count a sound asks for.
        if (name.equals("start") || name.equals("loop")) {
            clipsStarted++;
        } else if (name.equals("getLine")) {
            return proxy;
        } else if (name.equals("isLineSupported")) {
            return Boolean.valueOf(((Line.Info) args[0]).getLineClass() == Clip.class);
        } else if (name.equals("getMixerInfo")) {
            return INFO;
        } else if (name.endsWith("LineInfo")) {
            return new Line.Info[0];
        }
        Class type = method.getReturnType();
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == int.class) {
            return Integer.valueOf(0);
        }
        // void methods and object return types get null; long and float get zero.
        return type == long.class ? (Object) Long.valueOf(0) : type == float.class ? (Object) Float.valueOf(0) : null;
    }
}
