import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/*
 * MicroEmulator 2.0.4 without a window, inside the test JVM (set up as org.microemu.app.Headless does, 128x160).
 * The MIDlet's classes load through the emulator's own MIDletClassLoader, as under org.microemu.app.Main: resource
 * reads work as on the device and each create() gets fresh statics; test code reaches them by reflection.
 *   MIDlet m = Emu.create("GloftSUPU");   // a MIDlet in its context, startApp not called
 *   Emu.start(m);                          // startApp
 *   Emu.call(m, "loadGame"); Emu.set(Emu.cls("GameCanvas"), "startedCount", 1); Emu.get(obj or class, "field")
 *   Emu.key(Canvas.KEY_NUM5);              // press and release through the emulator's event queue
 *   Emu.current();                         // the Displayable on the screen (setCurrent and keys are queued:
 *   Emu.until(() -> cond, ms);             // poll for their effect)
 *   Emu.stop();                            // destroyApp, before the next create()
 * notifyDestroyed() sets Emu.destroyed and, like --quit's System.exit, ends the calling thread (ThreadDeath).
 * Emu.app holds the JAD/manifest properties getAppProperty answers (e.g. MIDlet-Version), else null.
 */
public final class Emu {
	/**
	 * Written on MIDlet threads and read by the test thread.
	 */
	public static volatile boolean destroyed;
	public static final Properties app = new Properties();
	static ClassLoader loader;
	static MIDlet midlet;
	private static MicroEmulator real;

	private static synchronized void init() throws Exception {
		// The emulator is set up only once per JVM; later create() calls reuse it.
		if (real != null) return;
		// Headless's private emulator field is reached by reflection to reuse its setup.
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common common = (Common) f.get(new Headless());
		// Record stores are kept in memory, not on disk.
		common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--logCallLocation", "false", "--resizableDevice", "128", "160" })),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		real = MIDletBridge.getMicroEmulator();
		// The proxy intercepts notifyDestroyed and getAppProperty and forwards every other call to
		// the real emulator.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emu.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, (p, m, a) -> {
					if (m.getName().equals("notifyDestroyed")) {
						destroyed = true;
						// ThreadDeath is an Error, so the usual catch (Exception) blocks in MIDlet
						// code do not stop it.
						throw new ThreadDeath();
					}
					if (m.getName().equals("getAppProperty") && app.containsKey(a[0])) return app.get(a[0]);
					try {
						return m.invoke(real, a);
					} catch (InvocationTargetException e) {
						// Unwrapped so callers see the emulator's own exception.
						throw e.getCause();
					}
				}));
	}

	public static MIDlet create(String name) throws Exception {
		init();
		destroyed = false;
		MIDletClassLoader l = new MIDletClassLoader(Emu.class.getClassLoader());
		l.configure(new MIDletClassLoaderConfig(), false);
		l.addClassURL(name);
		// These emulator classes are kept out of the loader's preprocessing.
		Class[] own = { Injected.class, MIDletThread.class, MIDletTimer.class, MIDletTimerTask.class };
		for (int i = 0; i < own.length; i++) l.disableClassPreporcessing(own[i]);
		// Resource reads go through the new loader, so each MIDlet sees its own classes'
		// resources.
		MIDletResourceLoader.classLoader = loader = l;
		// The MIDlet constructor needs a current context; it is cleared afterwards even if
		// construction fails.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		try {
			midlet = (MIDlet) l.loadClass(name).newInstance();
			MIDletBridge.setCurrentMIDlet(midlet);
			return midlet;
		} finally {
			MIDletBridge.setThreadMIDletContext(null);
		}
	}

	public static void start(MIDlet m) throws Exception {
		try {
			MIDletBridge.getMIDletAccess(m).startApp();
		} catch (ThreadDeath e) {
		}
	}

	/** destroyApp(true), as the emulator does on exit; the MIDlet's threads are interrupted 0.5 s later. */
	public static void stop() throws Exception {
		MIDletThread.graceTerminationPeriod = 500;
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}

	public static Class cls(String name) throws ClassNotFoundException {
		return loader.loadClass(name);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public static Displayable current() {
		return display() == null ? null : display().getCurrent();
	}

	public static void key(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
	}

	/** Polls c every 10 ms until it is true or ms pass; returns its last answer. */
	public static boolean until(Callable<Boolean> c, long ms) throws Exception {
		// c is checked before the first sleep, so an already-true condition returns at once.
		for (long end = System.currentTimeMillis() + ms; !c.call(); Thread.sleep(10))
			if (System.currentTimeMillis() > end) return false;
		return true;
	}

	private static Field field(Object o, String name) throws Exception {
		// Walks the superclasses so inherited private fields are found.
		for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** o is an object, or a class for a static field. */
	public static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o instanceof Class ? null : o);
	}

	public static void set(Object o, String name, Object v) throws Exception {
		field(o, name).set(o instanceof Class ? null : o, v);
	}

	/** Calls a method without parameters. */
	public static Object call(Object o, String name) throws Exception {
		Method m = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o instanceof Class ? null : o);
	}
}
