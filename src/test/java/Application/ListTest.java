/*
 * Tests the contact list painted into Phone.Screen: its rows and names, the star that a long press
 * sets and clears, and scrolling by drags and flicks. The scrolling test runs on a 20-contact
 * book, then restores the five-contact test book for a last check.
 */
package Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ListTest {
    @Test
    public void listHasOneRowPerNumberAndSkipsBlankNames() throws Exception {
        Phone.Screen screen = Phone.paint(Phone.boot());
        // Each number gets a name text and a number text, so Boris's two numbers make two rows.
        assertEquals(Arrays.asList("Анна", "+79160000001", "Boris", "+79160000002", "Boris", "+79160000003"),
                screen.texts.subList(0, 6));
        String wide = (String) screen.texts.elementAt(6);
        // A name too wide for its row is cut and ends in "...".
        assertTrue(wide, wide.startsWith("Константин") && wide.endsWith("..."));
        assertEquals("+79160000005", screen.texts.elementAt(7));
        assertEquals(10, screen.texts.size());
    }

    private static void hold(MainWindow list, int y) throws Exception {
        list.pointerPressed(100, y);
        // 1300 ms counts as a long press, and its release must not open the keyboard.
        Thread.sleep(1300);
        list.pointerReleased(100, y);
        Thread.sleep(300);
        assertTrue("the release of a long press opened " + Phone.current(), Phone.current() instanceof MainWindow);
    }

    @Test
    public void longPressStarsANumberFirstAndKeepsIt() throws Exception {
        MainWindow list = Phone.boot();
        // y = 80 is the second row; once starred, its number moves to the first row and gets one
        // image.
        hold(list, 80);
        Phone.Screen screen = Phone.paint(list);
        assertEquals("+79160000002", screen.texts.elementAt(1));
        assertEquals(1, screen.imageTops.size());
        // Reloading the options shows that the star was stored.
        Options.init();
        assertTrue(Options.search("+79160000002"));

        // Holding the starred row again clears the star, so the old order returns with no image.
        hold(list, 20);
        screen = Phone.paint(list);
        assertEquals("+79160000001", screen.texts.elementAt(1));
        assertEquals(0, screen.imageTops.size());
        assertFalse(Options.search("+79160000002"));
    }

    private static void drag(MainWindow list, int fromY, int toY) throws Exception {
        list.pointerPressed(100, fromY);
        list.pointerDragged(100, toY);
        // The 250 ms pause before the release keeps the drag from counting as a flick.
        Thread.sleep(250);
        list.pointerReleased(100, toY);
    }

    @Test
    public void dragsStayWithinTheListAndAQuickFlickFlings() throws Exception {
        MainWindow list = Phone.boot();
        Phone.book(list, 20);
        try {
            list.pointerPressed(100, 390);
            list.pointerDragged(100, 10);
            // One bar is drawn while the finger is down.
            assertEquals(1, Phone.paint(list).bars);
            Thread.sleep(250);
            list.pointerReleased(100, 10);
            drag(list, 390, 10);
            // 20 rows of 53 pixels in a 400-pixel view stop at -(1060 - 400) = -660.
            assertEquals(-(20 * 53 - 400), list.listTop);
            drag(list, 10, 390);
            drag(list, 10, 390);
            assertEquals(0, list.listTop);
            // The bar is gone 1200 ms after the last drag.
            Thread.sleep(1200);
            assertEquals(0, Phone.paint(list).bars);

            list.pointerPressed(100, 300);
            list.pointerDragged(100, 100);
            list.pointerReleased(100, 100);
            // A flick with no pause keeps moving on its own; the loop gives it up to 40 × 25 ms to
            // reach the bottom.
            for (int i = 0; i < 40 && list.listTop > -(20 * 53 - 400); i++) Thread.sleep(25);
            assertEquals(-(20 * 53 - 400), list.listTop);
            // The flick's press also started a long-press check, which runs out while this press is held.
            list.pointerPressed(100, 200);
            Thread.sleep(950);
            list.pointerDragged(100, 250);
            list.pointerReleased(100, 250);
            assertEquals(0, Phone.paint(list).imageTops.size());
        } finally {
            System.setProperty("contacts", Phone.BOOK);
            list.init();
        }
        // Five rows are only 265 pixels, so drags either way leave listTop at 0.
        drag(list, 300, 350);
        assertEquals(0, list.listTop);
        drag(list, 300, 100);
        assertEquals(0, list.listTop);
    }
}
