/*
 * Tests the menu that key -10 opens on the list. It checks the About entry and the settings
 * screen, whose two boxes are kept by OK and dropped by cancel. It also checks the touch release
 * that the emulator passes back to the list.
 */
package Application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void menuOpensAboutAndATapOrKeyLeavesIt() throws Exception {
        MainWindow list = Phone.boot();
        list.keyPressed(-10);
        assertTrue(list.menuMode);
        // Menu entries sit at y = 370: About is at x = 40, settings at 120.
        Phone.tap(list, 40, 370);
        assertTrue(list.aboutMode);
        Phone.Screen about = Phone.paint(list);
        assertFalse(about.texts.isEmpty());
        assertFalse(about.texts.contains("Анна"));
        // Any tap leaves About, and the menu closes with it.
        Phone.tap(list, 120, 300);
        assertFalse(list.aboutMode);
        assertFalse(list.menuMode);

        list.keyPressed(-10);
        Phone.tap(list, 40, 370);
        list.keyPressed(-7);
        assertFalse(list.aboutMode);
        // The emulator keeps a MIDlet in front when it asks for the background.
        list.keyPressed(-7);
        assertSame(list, Phone.current());
        list.keyPressed(-10);
        assertFalse(list.menuMode);
    }

    /** Opens the settings from the menu, which stays open behind them. */
    private static OptionsWindow showSettings(MainWindow list) throws Exception {
        list.keyPressed(-10);
        Phone.tap(list, 120, 370);
        return (OptionsWindow) Phone.waitFor(OptionsWindow.class);
    }

    private static OptionsWindow openSettings(MainWindow list) throws Exception {
        OptionsWindow settings = showSettings(list);
        // The menu stays open behind the settings, so -10 is pressed again on the list; the two
        // presses then toggle the report and vertical boxes.
        list.keyPressed(-10);
        settings.pointerPressed(25, 25);
        settings.pointerPressed(25, 75);
        return settings;
    }

    @Test
    public void settingsOkKeepsBothBoxesAndCancelDropsThem() throws Exception {
        MainWindow list = Phone.boot();
        openSettings(list).pointerPressed(60, 360);
        Phone.waitFor(MainWindow.class);
        Options.init();
        // OK at (60, 360) kept both toggles, turning both options on.
        assertTrue(Options.getReport());
        assertTrue(Options.getVertical());

        // Cancel at (180, 360) and key -7 both drop the toggles, so both options stay on until the
        // last OK turns them off.
        openSettings(list).pointerPressed(180, 360);
        Phone.waitFor(MainWindow.class);
        openSettings(list).keyPressed(-7);
        Phone.waitFor(MainWindow.class);
        assertTrue(Options.getReport());
        assertTrue(Options.getVertical());

        openSettings(list).pointerPressed(60, 360);
        Phone.waitFor(MainWindow.class);
        assertFalse(Options.getReport());
        assertFalse(Options.getVertical());
    }

    @Test
    public void theReleaseOfTheSettingsCancelTouchDoesNotQuitFromTheList() throws Exception {
        MainWindow list = Phone.boot();
        OptionsWindow settings = showSettings(list);
        // The emulator hands the release of the touch that left the settings to the list.
        settings.pointerPressed(180, 360);
        list.pointerReleased(180, 360);
        Thread.sleep(500);
        // The release must not quit: after 500 ms the list is still shown and the MIDlet still
        // runs.
        assertSame(list, Phone.current());
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Midlet);
        list.keyPressed(-10);
    }
}
