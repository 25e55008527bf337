/*
 * Choosing the menu entry at (200, 370), after -10 opens the menu, must end the MIDlet; the loop
 * waits up to 200 × 25 ms for that.
 */
package Application;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void quitEndsTheApp() throws Exception {
        MainWindow list = Phone.boot();
        list.keyPressed(-10);
        Phone.tap(list, 200, 370);
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() instanceof Midlet; i++) Thread.sleep(25);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Midlet);
    }
}
