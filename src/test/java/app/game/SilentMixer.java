package app.game;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound card that plays nothing, for test machines that have none: Java Sound finds it through
 * META-INF/services, so MicroEmulator's players open their clips here and the game's music runs.
 */
public final class SilentMixer extends MixerProvider implements InvocationHandler {
    private static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "plays nothing", "1") { };
    private static final Set<Object> running = Collections.synchronizedSet(new HashSet<>());
    private static final Mixer MIXER = proxy(Mixer.class);

    /** True while some clip has been started and not stopped or closed since. */
    public static boolean playing() { return !running.isEmpty(); }

    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }

    public Mixer getMixer(Mixer.Info info) { return MIXER; }

    private static <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new SilentMixer()));
    }

    public Object invoke(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "getMixerInfo": return INFO;
            case "isLineSupported": return ((Line.Info) args[0]).getLineClass() == Clip.class;
            case "getLine": return proxy(Clip.class);
            case "start": case "loop": running.add(self); return null;
            case "stop": case "close": running.remove(self); return null;
            case "isRunning": case "isActive": return running.contains(self);
            case "equals": return self == args[0];
            case "hashCode": return System.identityHashCode(self);
            case "toString": return "silent " + method.getDeclaringClass().getSimpleName();
            default: break;
        }
        Class<?> type = method.getReturnType();
        if (type.isArray()) {
            return Array.newInstance(type.getComponentType(), 0);
        }
        return type == boolean.class ? (Object) false : type == int.class ? (Object) 0
                : type == long.class ? (Object) 0L : type == float.class ? (Object) 0f : null;
    }
}
