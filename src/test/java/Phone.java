import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * The built MIDlet in MicroEmulator's headless host (what org.microemu.app.Headless.main does),
 * inside the test JVM, with the emulator's own MIDlet class loader. One phone at a time per JVM:
 * start() stops the one before. Record stores are files under {@link #home}.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -21, SOFT_R = -22;
    public static final String jad = "target/GloftPPTT.jad";
    /** The project's device descriptor (soft keys -21/-22). */
    public static final String device = "src/main/device/gloftpptt/device.xml";
    /** MicroEmulator's home (its ~/.microemulator): the MIDlet's stores are home/suite-MIDlet-Name/NAME.rs. */
    public static final File home = new File("target/phone-home");
    static final List<String> errors = new Vector<>();
    private static Phone live;
    static {
        System.setProperty("java.awt.headless", "true");
        Logger.setLocationEnabled(false);
        Message.addListener((level, title, text, e) -> errors.add(title + ": " + text + (e == null ? "" : " " + e)));
    }

    public final MIDlet midlet;
    /** MicroEmulator's MIDlet class loader: the game's classes and statics of this run. */
    public final ClassLoader loader;
    private final EmulatorContext context;
    private final String midletClass;
    private volatile int frames;
    private volatile J2SEMutableImage image;

    /** Fresh record stores, first MIDlet of the JAD (as Headless starts it). */
    public static Phone start() { return start(false, null); }

    /** keepRms: keep what earlier runs stored; midletClass: a MIDlet class in the JAR, null for MIDlet-1. */
    public static Phone start(boolean keepRms, String midletClass) {
        stopAll();
        try {
            return live = new Phone(keepRms, midletClass);
        } catch (Exception e) {
            throw rt(e);
        }
    }

    /** Stops the running phone, if any (for @After). */
    public static void stopAll() { if (live != null) live.stop(); }

    /** Stops this MIDlet and starts it again in a fresh emulator, keeping the record stores. */
    public Phone restart() { stop(); return start(true, midletClass); }

    private Phone(boolean keepRms, String midletClass) throws Exception {
        this.midletClass = midletClass;
        if (!new File(jad).isFile()) throw new IllegalStateException(jad + " is not built (tests need the packaged JAD/JAR)");
        if (!keepRms) delete(home);
        home.mkdirs();
        Field meHome = Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        meHome.set(null, home.getAbsoluteFile());
        // Headless.main's arguments, with file stores (it puts "--rms memory" first; a later --rms wins)
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "file"));
        File dev = new File(device).getAbsoluteFile();
        // a descriptor is a class path resource, whose name needs a folder
        String descriptor = dev.getParentFile().getName() + "/" + dev.getName();
        args.addAll(Arrays.asList("--classpath", dev.getParentFile().getParentFile().toURI().toString()));
        args.addAll(Arrays.asList("-d", descriptor, new File(jad).getAbsolutePath()));
        errors.clear();
        Headless headless = new Headless();
        Common common = (Common) field(headless, "emulator");
        context = (EmulatorContext) field(headless, "context");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (!descriptor.equals(field(DeviceFactory.getDevice(), "descriptorLocation")))
            throw new IllegalStateException("device " + descriptor + " not loaded, see the log");
        ((NoUiDisplayComponent) context.getDisplayComponent()).addDisplayRepaintListener(img -> {
            image = (J2SEMutableImage) img;
            frames++;
        });
        common.initMIDlet(midletClass == null); // as Headless.main: loads the JAD, starts MIDlet-1
        if (midletClass != null) { // what initMIDlet(true) does, for another class of the suite
            Vector<?> suite = (Vector<?>) field(Launcher.class, "midletEntries");
            if (suite.isEmpty()) throw new IllegalStateException("no MIDlet in " + jad + " " + errors);
            Class<?> c = ((MIDletEntry) suite.get(0)).getMIDletClass().getClassLoader().loadClass(midletClass);
            if (c == null) throw new IllegalArgumentException("no class " + midletClass + " in " + jad);
            Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            m.setAccessible(true);
            m.invoke(common, c, MIDletBridge.getMIDletAccess());
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet instanceof Launcher) throw new IllegalStateException("MIDlet of " + jad + " did not start, see the log " + errors);
        loader = midlet.getClass().getClassLoader();
    }

    /** True until the MIDlet is destroyed (notifyDestroyed, or stop()). */
    public boolean running() { return midlet == MIDletBridge.getCurrentMIDlet(); }

    /**
     * Destroys the MIDlet as the host does on close (Common.dispose: destroyApp(true)), then the
     * launcher shown after it, and ends the MIDlet threads still running (Thread.stop, else interrupt).
     */
    public void stop() {
        if (live != this) return;
        live = null;
        try {
            Common.dispose();
            MIDletAccess a = MIDletBridge.getMIDletAccess();
            if (a != null) a.destroyApp(true);
        } catch (Exception e) {
            throw rt(e);
        } finally {
            ((Timer) field(context.getDeviceInputMethod(), "keyReleasedDelayTimer")).cancel();
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t instanceof MIDletThread) try {
                    t.join(100);
                    if (t.isAlive()) Thread.class.getMethod("stop").invoke(t);
                } catch (Exception e) {
                    t.interrupt();
                }
        }
    }

    // ---- keys: device key codes (or chars '0'..'9', '*', '#') through the host's input method ----

    /** Presses and returns when the MIDlet got keyPressed (keyRepeated if the key is still down). */
    public Phone press(int key) {
        J2SEButton b = button(key);
        if (b != null) ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(b, '\0');
        else if (display() != null) display().keyPressed(key);
        return sync();
    }

    /** Releases; on devices with repeat events the host delivers keyReleased 50 ms late: this waits for it. */
    public Phone release(int key) {
        J2SEButton b = button(key);
        if (b != null) ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(b, '\0');
        else if (display() != null) display().keyReleased(key);
        if (b != null && DeviceFactory.getDevice().hasRepeatEvents()) pause(80);
        return sync();
    }


    /** Press and release each key, each followed by two frames so that the game has read it. */
    public Phone tap(int... keys) {
        for (int k : keys) press(k).release(k).frames(2);
        return this;
    }

    private static J2SEButton button(int key) {
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) b).getKeyCode() == key) return (J2SEButton) b;
        return null;
    }

    private DisplayAccess display() {
        MIDletAccess a = running() ? MIDletBridge.getMIDletAccess() : null;
        return a == null ? null : a.getDisplayAccess();
    }

    // ---- time ----

    public Phone pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw rt(e);
        }
        return this;
    }

    /** Returns when the events queued so far (keys, paints) went through the event thread. */
    public Phone sync() {
        ui(() -> null);
        return this;
    }

    /** Waits until n more frames were painted (fails after 10 s: the MIDlet paints no more). */
    public Phone frames(int n) {
        int end = frames + n;
        return until(() -> frames >= end || !running(), 10000);
    }

    /** Polls every 10 ms; false when timeoutMs passed first. */
    public boolean waitFor(BooleanSupplier condition, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            pause(10);
        }
        return true;
    }

    /** As waitFor, failing the test on timeout. */
    public Phone until(BooleanSupplier condition, int timeoutMs) {
        if (!waitFor(condition, timeoutMs)) throw new AssertionError("condition not met in " + timeoutMs + " ms");
        return this;
    }

    /** A copy of the display as last painted (240x320 on the project's device), null before a paint. */
    public BufferedImage screen() {
        return ui(() -> {
            if (image == null) return null;
            java.awt.Image i = image.getImage();
            BufferedImage copy = new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(i, 0, 0, null);
            return copy;
        });
    }

    // ---- the game's classes as the MIDlet class loader loaded them ----

    public Class<?> cls(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw rt(e);
        }
    }

    /** A static field. */
    public Object get(String cls, String name) { return field(cls(cls), name); }

    public int getInt(String cls, String name) { return ((Number) get(cls, name)).intValue(); }

    public boolean getBool(String cls, String name) { return (Boolean) get(cls, name); }

    /** Sets a static field between two frames (on the event thread, where the MIDlet paints). */
    public void set(String cls, String name, Object value) {
        ui(() -> {
            find(cls(cls), name).set(null, value);
            return null;
        });
    }

    /** Calls a static method by name between two frames (on the event thread). */
    public Object call(String cls, String method, Object... args) { return ui(() -> invoke(cls(cls), method, args)); }

    /** A field of an object, or a static one when target is a Class. */
    public static Object field(Object target, String name) {
        try {
            return find(target instanceof Class ? (Class<?>) target : target.getClass(), name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw rt(e);
        }
    }

    public static int intField(Object target, String name) { return ((Number) field(target, name)).intValue(); }

    /** Calls a method by name on this thread (a static one when target is a Class). */
    public static Object invoke(Object target, String method, Object... args) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length && fits(m.getParameterTypes(), args)) try {
                    // a method handle: after 15 calls, Method.invoke makes an accessor class the MIDlet class loader cannot link
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    return (target instanceof Class ? h : h.bindTo(target)).invokeWithArguments(args);
                } catch (Throwable e) {
                    throw rt(e);
                }
        throw new IllegalArgumentException("no method " + method + "/" + args.length + " in " + target);
    }

    /** Whether the arguments convert to the types as Method.invoke converts them (else another overload). */
    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < args.length; i++) try {
            MethodHandles.identity(types[i]).asType(MethodType.methodType(Object.class, Object.class)).invoke(args[i]);
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    private static Field find(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) { /* superclass */ }
        throw new IllegalArgumentException("no field " + name + " in " + c);
    }

    /** Runs task on the MIDlet's event thread after the events queued so far, here if it has no display (any more). */
    private <T> T ui(Callable<T> task) {
        AtomicBoolean claimed = new AtomicBoolean();
        Object[] out = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        Runnable run = () -> {
            if (claimed.getAndSet(true)) return;
            try {
                out[0] = task.call();
            } catch (Throwable e) {
                out[1] = e;
            }
            done.countDown();
        };
        DisplayAccess d = display();
        if (d != null) d.getDisplay().callSerially(run);
        else run.run();
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!done.await(20, TimeUnit.MILLISECONDS))
                if (display() == null) run.run(); // destroyed meanwhile: its event thread is gone
                else if (System.currentTimeMillis() > end) throw new AssertionError("event thread busy for 10 s");
        } catch (InterruptedException e) {
            throw rt(e);
        }
        if (out[1] != null) throw rt((Throwable) out[1]);
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    private static RuntimeException rt(Throwable e) {
        if (e instanceof Error) throw (Error) e;
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }
}
