/*
 * Builds one MicroEmulator Common on first use, on a context with no window, and returns that same
 * instance to every later caller, so tests can use lcdui and RecordStore directly. Record stores
 * are kept in memory through the --rms memory pair. The first caller's extra arguments are
 * appended after that pair. Arguments passed to later calls have no effect, because the instance
 * already exists.
 */
package app.client9;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's default device once (no window, record stores in memory) so that
 * lcdui and RecordStore work in a plain test; extra arguments go to the emulator as on its
 * command line.
 */
final class Emulator {
    /**
     * Shared by every test class in the JVM and not reset here, so whichever test starts first
     * fixes the emulator's configuration.
     */
    static Common common;

    /**
     * Synchronized so two threads starting at once cannot each build a Common; once built, the
     * null check makes every call a plain return.
     */
    static synchronized Common start(String... args) {
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                final DisplayComponent component = new NoUiDisplayComponent();
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay display = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                // Resources resolve against the test classpath through this class's loader.
                public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
                // Returning false for every platform request keeps URLs from being handed on to
                // the host system.
                public boolean platformRequest(String url) { return false; }
            };
            common = new Common(context);
            // The --rms memory pair comes first so caller arguments, such as --appclassloader
            // system and a MIDlet class, follow it as on the command line.
            List params = new ArrayList(Arrays.asList("--rms", "memory"));
            params.addAll(Arrays.asList(args));
            common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        return common;
    }

    // Waits up to five seconds for a condition that another thread makes true
    static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms: a condition that turns true after 300 ms is seen within about 320 ms,
        // while one still false past the 5000 ms deadline fails with the given description; an
        // exception from the condition propagates at once.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
