package Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Runs the app in MicroEmulator's headless mode, in this JVM (one for each test class), on the
 * test address book, and drives it as a finger would.
 */
class Phone {
    static final String BOOK = new File("src/test/resources/contacts.txt").getAbsolutePath();

    /**
     * The app boots once per JVM, so every test of a class works on the same running app and its
     * state.
     */
    private static boolean booted;

    /** The list of the running app; boots the app at the first call. */
    static synchronized MainWindow boot() throws Exception {
        if (!booted) {
            booted = true;
            System.setProperty("contacts", BOOK);
            // Headless.main runs on its own thread so boot can return and poll for the list.
            new Thread(new Runnable() {
                public void run() {
                    // The system class loader makes the app's classes the test's own, which the
                    // casts to MainWindow and QWERTY and the field reads need.
                    Headless.main(new String[] {"--device", "device/device.xml", "--usesystemclassloader", "Application.Midlet"});
                }
            }).start();
        }
        return (MainWindow) waitFor(MainWindow.class);
    }

    /** What the app shows; asked of the app's own display, which Display.getDisplay would make twice. */
    static Displayable current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Each step is null while the app starts or after it quits, and then null is returned.
        MIDletContext context = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        MIDletAccess access = context == null ? null : context.getMIDletAccess();
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    static Displayable waitFor(Class screen) throws InterruptedException {
        // Polls up to 200 × 25 ms = 5 s.
        for (int i = 0; i < 200 && !screen.isInstance(current()); i++) Thread.sleep(25);
        if (!screen.isInstance(current())) throw new AssertionError(screen.getName() + " is not shown but " + current());
        return current();
    }

    /** Loads an address book of the given number of contacts into the list. */
    static void book(MainWindow list, int contacts) throws Exception {
        File file = File.createTempFile("contacts", ".txt");
        file.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        // Contact i has one number, +7900000 followed by i.
        for (int i = 0; i < contacts; i++) out.write("Contact " + i + ";+7900000" + i + "\n");
        out.close();
        System.setProperty("contacts", file.getPath());
        // init rereads the file named by the "contacts" property.
        list.init();
    }

    static void tap(MainWindow list, int x, int y) {
        list.pointerPressed(x, y);
        list.pointerReleased(x, y);
    }

    /** Texts, image tops and rounded bars drawn by one paint, in order; nothing else is kept. */
    static class Screen extends Graphics {
        final Vector texts = new Vector();
        final Vector imageTops = new Vector();
        int bars;
        private Font font = Font.getDefaultFont();

        public void setColor(int rgb) { }

        public void fillRect(int x, int y, int width, int height) { }

        public void drawLine(int x1, int y1, int x2, int y2) { }

        public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { }

        public void setFont(Font font) {
            this.font = font;
        }

        public Font getFont() {
            return font;
        }

        public void drawString(String s, int x, int y, int anchor) {
            texts.addElement(s);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            imageTops.addElement(new Integer(y));
        }

        public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
            bars++;
        }
    }

    static Screen paint(MainWindow list) {
        Screen screen = new Screen();
        list.paint(screen);
        return screen;
    }
}
