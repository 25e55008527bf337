/*
 * Tests the SMS keyboard opened from a list row. Helpers turn points of the unrotated 400x240
 * landscape layout into the turned touches the QWERTY screen receives. Each test types, edits,
 * sends or cancels, then checks the keyboard's text or cursor, or what the SMS connection printed.
 * All tests share one running app, so each must end on the list.
 */
package Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

public class KeyboardTest {
    @After
    public void backToTheList() {
        // Key code -7 cancels the keyboard, so a test that fails with it open still leaves the
        // next test on the list.
        if (Phone.current() instanceof QWERTY) ((QWERTY) Phone.current()).keyPressed(-7);
    }

    /** Opens the keyboard for the first number of the list, +79160000001. */
    private static QWERTY open() throws Exception {
        return open(20);
    }

    /** Opens the keyboard for the number of the list row under y. */
    private static QWERTY open(int y) throws Exception {
        Phone.tap(Phone.boot(), 100, y);
        return (QWERTY) Phone.waitFor(QWERTY.class);
    }

    /** Presses the landscape keyboard at a point of its unrotated 400x240 layout. */
    private static void press(QWERTY keyboard, int x, int y) {
        // Layout point (x, y) lands at screen point (240 - y, x); for example, (20, 114) becomes
        // (126, 20).
        keyboard.pointerPressed(240 - y, x);
    }

    private static void tap(QWERTY keyboard, int x, int y) {
        press(keyboard, x, y);
        keyboard.pointerReleased(240 - y, x);
    }

    /** Taps key col of row 1 to 4 (4 is the bottom row) of the landscape keyboard. */
    private static void key(QWERTY keyboard, int row, int col) {
        // Keys are 36 pixels square after a 2-pixel margin, with rows counted up from the bottom,
        // and each tap hits a key's centre: row 1 col 0 is (20, 114) and row 4 col 1 is (56, 222).
        tap(keyboard, 2 + col * 36 + 18, 240 - (5 - row) * 36 + 18);
    }

    @Test
    public void typingUsesEachLayout() throws Exception {
        QWERTY keyboard = open();
        // By the expected text, row 1 col 0 types й, then q and Q after each press of row 4 col 1,
        // then 1 after col 2 and ":-)" after col 3; row 4 cols 6 and 10 add a space and a newline.
        key(keyboard, 1, 0);
        key(keyboard, 4, 1);
        key(keyboard, 1, 0);
        key(keyboard, 4, 1);
        key(keyboard, 1, 0);
        key(keyboard, 4, 2);
        key(keyboard, 1, 0);
        key(keyboard, 4, 3);
        key(keyboard, 1, 0);
        key(keyboard, 4, 6);
        key(keyboard, 4, 10);
        key(keyboard, 4, 0);
        // The press starts on row 1 col 0 but is released at x = 56, so the key under the release
        // is typed: ц, in the layout brought back by row 4 col 0.
        press(keyboard, 20, 110);
        keyboard.pointerDragged(240 - 110, 56);
        keyboard.pointerReleased(240 - 110, 56);
        assertEquals("йqQ1:-) \nц", keyboard.text);
    }

    @Test
    public void tapInTheTextMovesTheCursorAndBackspaceDeletesBeforeIt() throws Exception {
        QWERTY keyboard = open();
        key(keyboard, 4, 1);
        for (int col = 0; col < 6; col++) key(keyboard, 1, col);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // The text starts at x = 41 of the layout, so a tap at the end of "qw" puts the cursor at
        // 2.
        tap(keyboard, 41 + font.stringWidth("qw"), 10);
        assertEquals(2, keyboard.cursor);
        // (380, 50) is backspace, which deletes the w before the cursor.
        tap(keyboard, 380, 50);
        assertEquals("qerty", keyboard.text);

        tap(keyboard, 41 + font.stringWidth("qerty"), 10);
        // Holding backspace for 500 ms repeats it, leaving at most 2 of 5 characters; nothing more
        // may go after the release.
        press(keyboard, 380, 50);
        Thread.sleep(500);
        keyboard.pointerReleased(240 - 50, 380);
        int left = keyboard.text.length();
        assertTrue(keyboard.text, left <= 2);
        Thread.sleep(300);
        assertEquals(left, keyboard.text.length());
    }

    /** Leaves the keyboard by the given touch or key; returns what the SMS stand-in sent. */
    private static String leave(QWERTY keyboard, Runnable touch) throws Exception {
        // System.out is swapped only around the touch, since send prints there, and the finally
        // block puts it back even if the touch throws.
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sent, true, "UTF-8"));
        try {
            touch.run();
        } finally {
            System.setOut(out);
        }
        Phone.waitFor(MainWindow.class);
        assertEquals("", keyboard.text);
        return sent.toString("UTF-8").trim();
    }

    @Test
    public void okSendsTheTextAsAnSmsWithTheReportMark() throws Exception {
        QWERTY keyboard = open();
        key(keyboard, 4, 1);
        key(keyboard, 2, 5);
        key(keyboard, 1, 7);
        assertEquals("SMS to +79160000001: hi", leave(keyboard, () -> tap(keyboard, 20, 60)));

        Options.setReport(true);
        try {
            // The result is dropped: the same keyboard object must come back for the next lines.
            open();
            key(keyboard, 4, 1);
            key(keyboard, 2, 5);
            // With the report option on, the sent text gets a leading "!".
            assertEquals("SMS to +79160000001: !h", leave(keyboard, () -> keyboard.keyPressed(-10)));
        } finally {
            Options.setReport(false);
        }
    }

    @Test
    public void aNumberThatCannotTakeAnSmsKeepsTheTextInTheKeyboard() throws Exception {
        // With 53-pixel rows, y = 232 falls in the fifth row, whose number the SMS connection
        // refuses.
        QWERTY keyboard = open(4 * 53 + 20);
        key(keyboard, 4, 1);
        key(keyboard, 2, 5);
        tap(keyboard, 20, 60);
        Thread.sleep(300);
        assertTrue(Phone.current() instanceof QWERTY);
        assertEquals("h", keyboard.text);
    }

    @Test
    public void cancelDropsTheTextAndSendsNothing() throws Exception {
        QWERTY keyboard = open();
        key(keyboard, 1, 0);
        assertEquals("", leave(keyboard, () -> tap(keyboard, 18, 18)));
        key(open(), 1, 0);
        assertEquals("", leave(keyboard, () -> keyboard.keyPressed(-7)));
    }

    @Test
    public void verticalKeyboardTypesTheKeyUnderARightEdgeTap() throws Exception {
        Options.setVertical(true);
        try {
            QWERTY keyboard = open();
            // Vertical mode takes touches unrotated: x = 234 types х and x = 24 types й.
            keyboard.pointerPressed(234, 250);
            keyboard.pointerReleased(234, 250);
            keyboard.pointerPressed(24, 250);
            keyboard.pointerReleased(24, 250);
            assertEquals("хй", keyboard.text);
        } finally {
            Options.setVertical(false);
        }
    }
}
