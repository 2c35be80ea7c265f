import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class on the phone: MicroEmulator's device is booted as its Headless start boots it,
 * with record stores in memory, and the test class is loaded, like the game's classes, through the
 * emulator's MIDlet class loader, so that they reach their resources as on the phone.
 */
public final class PhoneRunner extends BlockJUnit4ClassRunner {
    private static MIDletClassLoader loader;

    public PhoneRunner(Class<?> test) throws Exception {
        // The test class is reloaded through the emulator's loader, so its references to game
        // classes reach the same loaded classes the emulator runs.
        super(boot().loadClass(test.getName()));
    }

    private static synchronized ClassLoader boot() throws Exception {
        // One booted device and one loader serve every test class in the run.
        if (loader == null) {
            Headless headless = new Headless();
            // Headless keeps its emulator in a private field, so reflection is needed to call
            // initParams on it.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            List<String> args = new ArrayList<String>();
            // Record stores live in memory, so nothing is written to disk.
            args.add("--rms");
            args.add("memory");
            ((Common) emulator.get(headless)).initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            // JUnit and the emulator stay with the runner's class loader, so the test's annotations are its own.
            loader = new MIDletClassLoader(PhoneRunner.class.getClassLoader()) {
                public boolean classLoadByParent(String name) {
                    return name.startsWith("org.junit.") || name.startsWith("org.hamcrest.") || name.startsWith("org.microemu.") || super.classLoadByParent(name);
                }
            };
            // Both the game's class folder and the tests' class folder are searched, since the two
            // may be separate outputs.
            loader.addURL(folderOf("GameMidlet.class"));
            loader.addURL(folderOf("PhoneRunner.class"));
            // Images and other resources then load through the same loader as the game's classes.
            MIDletResourceLoader.classLoader = loader;
        }
        return loader;
    }

    private static URL folderOf(String classFile) throws Exception {
        String url = PhoneRunner.class.getClassLoader().getResource(classFile).toString();
        // Cutting the class file name off its URL leaves the folder, so
        // ".../classes/GameMidlet.class" gives ".../classes/".
        return new URL(url.substring(0, url.length() - classFile.length()));
    }
}
