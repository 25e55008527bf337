package Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the app once per test run in MicroEmulator's headless mode, in this JVM, on the test
 * address book, and draws its screens into a Graphics that records what is written.
 */
class Phone {
    private static MainWindow list;

    static synchronized MainWindow boot() throws Exception {
        if (list == null) {
            System.setProperty("contacts", new File("src/test/resources/contacts.txt").getAbsolutePath());
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--device", "device/device.xml", "--usesystemclassloader", "Application.Midlet"});
                }
            }).start();
            for (int i = 0; i < 200 && !(current() instanceof MainWindow); i++) Thread.sleep(50);
            list = (MainWindow) current();
        }
        return list;
    }

    static Displayable current() {
        return MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Texts drawn by one paint, in order, and the y of every image drawn. */
    static class Screen extends Graphics {
        final Vector texts = new Vector();
        final Vector imageTops = new Vector();

        public void drawString(String s, int x, int y, int anchor) {
            texts.addElement(s);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            imageTops.addElement(new Integer(y));
        }
    }

    static Screen paint(MainWindow window) {
        Screen screen = new Screen();
        window.paint(screen);
        return screen;
    }
}
