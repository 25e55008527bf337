/*
 * Stand-in for the VservManager ad SDK: it shows no ad. The start step lets the app start at once,
 * the end step ends the MIDlet.
 */
package Application;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
    public static boolean startMainApp = false;

    private final Midlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = (Midlet) midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        midlet.startMainApp();
    }

    public void showAtEnd() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
