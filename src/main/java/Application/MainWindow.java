/*
 * Shows the device's phone contacts as a touch-scrolled list with starred numbers first, plus a
 * bottom menu toggled by a soft key and an about screen. init loads images and contacts, storing
 * one row per phone number in parallel arrays indexed by load order, while positions maps display
 * order to those indexes. The pointer handlers share fields such as listTop, speed, mouseDown,
 * mouseMoved and currentItem with three helper threads: one flings the list, one hides the scroll
 * bar and one toggles a star on a long press. A tap on a row opens the QWERTY screen for that
 * number, and the menu cells open the about text, the options screen or the exit ad flow.
 */
package Application;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

public class MainWindow extends Canvas {
    /**
     * Parallel arrays sized for 1000 rows: slot i holds one phone number of a contact, that
     * contact's trimmed name and whether the number is starred.
     */
    private String[] contactsPhone = new String[1000];
    private String[] contactsName = new String[1000];
    private boolean[] starName = new boolean[1000];
    /**
     * Display order: positions[k] is the array index of the k-th row drawn, filled by
     * calcPositions.
     */
    private int[] positions = new int[1000];
    int contactsCount = 0;
    boolean menuMode = false;
    boolean aboutMode = false;
    Image aboutImage;
    Image quitImage;
    Image heartImage;
    Image settingsImage;

    private Midlet midlet;
    private Display display;

    /**
     * Highlight target: a row's array index when >= 0, -1 for none, and -2, -3 or -4 for the left,
     * middle or right menu cell.
     */
    private int currentItem = -1;
    private boolean dragBarVisible = false;
    QWERTY qwerty = new QWERTY();
    OptionsWindow options = new OptionsWindow();

    /**
     * Fling velocity in pixels per 50 ms step; KineticScrolling adds it to listTop, and zero means
     * the list is at rest.
     */
    private double speed = 0;
    private long downTime = 0;
    /**
     * Y samples and matching timestamps of the current touch, recreated on each press and read on
     * release to derive the fling speed.
     */
    private Vector coords;
    private Vector times;
    /**
     * Y offset of the first row; dragging and flinging clamp it between -(list height - screen
     * height) and 0.
     */
    int listTop = 0;

    /**
     * Press origin, previous event and current position; the change from lastY to the new y is the
     * per-event scroll step.
     */
    int downX = 0;

    int downY = 0;

    int lastX = 0;

    int lastY = 0;

    int curX = 0;
    int curY = 0;

    /**
     * 1 between a press and its release; drag and release events that arrive with no press
     * recorded are ignored.
     */
    int mouseDown = 0;


    /**
     * Set to 1 once the touch strays more than 15 px from where it started, or after a star
     * toggle, turning the gesture into a scroll instead of a tap.
     */
    int mouseMoved = 0;

    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    /**
     * Stops a second tap on the exit cell from building and showing the end configuration again.
     */
    static boolean isEndInstanceRunning = false;

    public void setMidlet(Midlet value) {
        midlet = value;
    }

    public void setDisplay(Display value) {
        display = value;
    }

    /**
     * Puts starred indexes first and then the rest, each group in load order; e.g. stars at 2 and
     * 5 of six rows give 2, 5, 0, 1, 3, 4.
     */
    private void calcPositions() {
        int c = 0;
        for(int i = 0; i < contactsCount; i++)
            if (starName[i]) positions[c++] = i;
        for(int i = 0; i < contactsCount; i++)
            if (!starName[i]) positions[c++] = i;
    }

    /**
     * Draws a vertical gradient from color1 at y1 to color2, splitting the height into bands about
     * 3 px tall; band i takes each channel i/(count-1) of the way, so the last band is exactly
     * color2.
     */
    private void drawRect(Graphics gr, int color1, int color2, int x1, int y1, int x2, int y2) {
        int r1 = (color1 & 0xff0000) >> 16;
        int g1 = (color1 & 0xff00) >> 8;
        int b1 = (color1 & 0xff);

        int r2 = (color2 & 0xff0000) >> 16;
        int g2 = (color2 & 0xff00) >> 8;
        int b2 = (color2 & 0xff);

        int count = (y2 - y1) / 3;

        if (count < 0) count = -count;

        // For the 54 px row highlight this gives 18 bands of 3 px; any span shorter than 24 px
        // still gets 8 bands, and bands that round to zero height are skipped below.
        if (count < 8) count = 8;
        int crd1 = 0;
        int crd2 = 0;
        for(int i = 0; i < count; i++) {
            crd1 = i * (y2 - y1) / (count) + y1;
            crd2 = (i+1) * (y2 - y1) / (count) + y1;
            if (crd1 != crd2) {
                gr.setColor(
                        i * (r2 - r1) / (count-1) + r1,
                        i * (g2 - g1) / (count-1) + g1,
                        i * (b2 - b1) / (count-1) + b1
                );
                gr.fillRect(x1, crd1, x2-x1, crd2 - crd1);
            }
        }
    }

    private void drawDragBar(Graphics g, int x, int y, int width, int height) {
        g.setColor(120, 120, 120);
        g.fillRoundRect(x, y, width, height, 10, 10);
        g.setColor(60, 60, 60);
        g.drawRoundRect(x, y, width, height, 10, 10);
    }

    /**
     * Clears to near-black, then draws either the about text alone or the visible rows, the menu
     * overlay and the scroll bar, in that order so the menu covers the rows beneath it.
     */
    public void paint(Graphics g) {
        g.setColor(10, 10, 10);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0, 0, 0);
        if (aboutMode) {
            g.setColor(240, 240, 240);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("Jeequ 2.0", 20, 20, 0);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(220, 220, 220);
            g.drawString("Автор программы: Sample Author", 20, 70, 0);
            g.drawString("E-mail: author@mail.example", 20, 90, 0);
            g.drawString("Сайт: http://author.example/", 20, 130, 0);
            g.drawString("О S5230: http://s5230.example/", 20, 150, 0);
            g.drawString("Программа распространяется", 20, 200, 0);
            g.drawString("абсолютно бесплатно.", 20, 220, 0);
            return;
        }

        int y = listTop;
        for(int i = 0; i < contactsCount; i++) {
            // Each row is 52 px plus a 1 px separator, so row i starts at listTop + 53*i; only
            // rows overlapping the screen are drawn.
            if ((y+52 >= 0) && (y <= getHeight())) {
                if (currentItem == positions[i]) {
                    // The highlight runs from one pixel above the row down through its separator.
                    drawRect(g, 7339776, 5751811, 0, y-1, getWidth(), y+53);
                }
                drawItem(g, y, positions[i]);
                g.setColor(70, 70, 70);
                g.drawLine(0, y+53, getWidth(), y+53);
            }
            y += 53;
        }
        // The menu fills the bottom 64 px in three equal cells (about, settings, quit), each icon
        // and label centred at 1/6, 1/2 or 5/6 of the width.
        if (menuMode) {
            g.setColor(220, 220, 220);
            g.fillRect(0, getHeight() - 64, getWidth(), 64);
            g.setColor(100, 100, 100);
            g.fillRect(0, getHeight() - 65, getWidth(), 3);
            g.drawLine(getWidth() / 3,getHeight() - 64, getWidth() / 3,getHeight());
            g.drawLine(2 * getWidth() / 3,getHeight() - 64, 2 * getWidth() / 3,getHeight());
            if (currentItem == -2) drawRect(g, 7339776, 5751811, 0, getHeight() - 62, getWidth() / 3, getHeight());
            if (currentItem == -3) drawRect(g, 7339776, 5751811, getWidth() / 3, getHeight() - 62, 2 * getWidth() / 3, getHeight());
            if (currentItem == -4) drawRect(g, 7339776, 5751811, 2 * getWidth() / 3, getHeight() - 62, getWidth(), getHeight());

            g.drawImage(aboutImage, getWidth() / 6 - aboutImage.getWidth() / 2, getHeight() - 52, 0);
            g.drawImage(settingsImage, getWidth() / 2 - settingsImage.getWidth() / 2, getHeight() - 52, 0);
            g.drawImage(quitImage, 5 * getWidth() / 6 - quitImage.getWidth() / 2, getHeight() - 52, 0);

            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(40, 40, 40);
            g.drawString("Об авторе", getWidth() / 6 - g.getFont().stringWidth("Об авторе") / 2, getHeight() - 25, 0);
            g.drawString("Настройки", getWidth() / 2 - g.getFont().stringWidth("Настройки") / 2, getHeight() - 25, 0);
            g.drawString("Выход", 5 * getWidth() / 6 - g.getFont().stringWidth("Выход") / 2, getHeight() - 25, 0);

        }

        int lh = getListHeight();
        // The bar's height is the visible fraction of the list; e.g. a 640 px screen over a 2120
        // px list (40 rows) gives 640*640/2120 = 193 px, and listTop -1060 puts its top at 320.
        if (dragBarVisible && lh > getHeight()) {
            int dragHeight = getHeight() * getHeight() / lh;
            int dragTop = getHeight() * (-listTop) / lh;
            drawDragBar(g, getWidth() - 6, dragTop, 6, dragHeight);
        }
    }

    /**
     * Drops characters from the end two at a time until the text plus "..." fits the width, then
     * appends "..."; text that already fits comes back unchanged.
     */
    private String trimmer(String value, Font font, int width) {
        if (font.stringWidth(value) > width) {
            String s = value;
            while (font.stringWidth(s + "...") > width) {
                s = s.substring(0, s.length() - 2);
            }
            return s + "...";
        } else return value;
    }

    /**
     * i is an array index, not a display position; draws the name large, the number small and grey
     * below it, and for starred rows the heart image vertically centred near the right edge.
     */
    private void drawItem(Graphics g, int y, int i) {
        g.setColor(240, 240, 240);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));

        g.drawString(contactsName[i], 10, y + 7, 0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(120, 120, 120);
        g.drawString(contactsPhone[i], 10, y + 35, 0);
        if (starName[i])
            g.drawImage(heartImage, getWidth() - heartImage.getWidth() - 10, y + (52 - heartImage.getHeight()) / 2, 0);
    }

    private int getListHeight() {
        return contactsCount * 53;
    }

    /**
     * Needs the display set first, because options and qwerty receive it here, and Options.init
     * already run, because loadContacts asks Options.search about each number.
     */
    public void init() {
        try {
            aboutImage = Image.createImage("/about.png");
            settingsImage = Image.createImage("/settings.png");
            quitImage = Image.createImage("/quit.png");
            heartImage = Image.createImage("/heart.png");
        } catch (Exception e) { }

        // Unfilled slots hold empty text rather than null.
        for(int i = 0; i < 1000; i++) {
            contactsPhone[i] = "";
            contactsName[i] = "";
        }
        setFullScreenMode(true);
        loadContacts();
        options.init();

        options.setDisplay(display);
        options.setMainWindow(this);

        qwerty.init(display);
        qwerty.setMainWindow(this);


    }

    /**
     * Adds one row per phone number of each contact, skipping contacts whose formatted name is
     * blank; the name is trimmed to the screen width minus 49 px.
     */
    private void loadContacts() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        contactsCount = 0;
        PIM pim = PIM.getInstance();
        ContactList clist = null;
        try {
            clist = (ContactList) pim.openPIMList(PIM.CONTACT_LIST,
                    PIM.READ_WRITE);
        } catch (Exception e) { }
        Enumeration contacts = null;
        try {
            contacts = clist.items();
        } catch (Exception e) { }
        // If opening the list fails, items() throws on the null list, contacts stays null and the
        // list is left empty.
        while (contacts != null && contacts.hasMoreElements()) {
            Contact c = (Contact) contacts.nextElement();
            int phoneNumbers = c.countValues(Contact.TEL);
            for (int i = 0; i < phoneNumbers; i++) {
            try {
                // The count is raised first so contactsCount - 1 names the new slot; both
                // rejection paths lower it again, keeping the rows contiguous.
                ++contactsCount;
                String name = c.getString(Contact.FORMATTED_NAME, 0);
                String phone = c.getString(Contact.TEL, i);
                if (name.trim().length() > 0) {
                    contactsPhone[contactsCount - 1] = phone;
                    contactsName[contactsCount - 1] = trimmer(name, font, getWidth() - 20 - 5 - 24);
                    starName[contactsCount - 1] = Options.search(phone);
                } else {
                    --contactsCount;
                }
            } catch (Exception e) {
                --contactsCount;
            }
        }
        }
        try {
            clist.close();
        } catch (Exception e) { }
        // Display order is rebuilt after every load.
        calcPositions();
    }

    /**
     * Key code -10 toggles the menu; -7 leaves the about screen, or otherwise sets the current
     * displayable to null.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == -10) {
            menuMode = !menuMode;
            repaint();
        }
        if (keyCode == -7) {
            if (aboutMode) {
                aboutMode = false;
                repaint();
            } else {
                display.setCurrent(null);
            }
        }
    }

    protected void keyReleased(int keyCode) { }

    protected void keyRepeated(int keyCode) { }

    /**
     * Keeps the scroll bar shown for about 1 s; if a fling is still moving downward, it waits
     * until speed is no longer positive plus another second, then hides the bar.
     */
    private static class DragBarVisible extends Thread {
        private final MainWindow mainWindow;

        private DragBarVisible(MainWindow window) {
            mainWindow = window;
        }

        public void run() {
            mainWindow.repaint();
            try {
                Thread.sleep(1000);
            } catch (Exception e) {}
            if (mainWindow.speed > 0) {
                while (mainWindow.speed > 0)
                    Thread.yield();
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {}
            }
            mainWindow.dragBarVisible = false;
            mainWindow.repaint();
        }
    }

    /**
     * Every 50 ms moves listTop by speed, clamped to the list's range, and scales speed by 0.9;
     * once its magnitude falls below 1 it zeroes speed, starts DragBarVisible and stops. E.g. a
     * start speed of 130 falls below 1 after 47 steps, about 2.3 s.
     */
    private static class KineticScrolling extends Thread {
        private final MainWindow mainWindow;

        private KineticScrolling(MainWindow window) {
            mainWindow = window;
        }

        public void run() {
            while (true) {
                int ret = mainWindow.listTop + (int) mainWindow.speed;
                // When the list is shorter than the screen this bound is positive, and the next
                // check resets the offset to 0.
                if (ret < -(mainWindow.getListHeight() - mainWindow.getHeight()))
                    ret = -(mainWindow.getListHeight() - mainWindow.getHeight());
                if (ret > 0) ret = 0;

                mainWindow.speed = (mainWindow.speed * 9) / 10.0;
                mainWindow.listTop = ret;
                mainWindow.repaint();
                if (Math.abs(mainWindow.speed) < 1) {
                    mainWindow.speed = 0;
                    new DragBarVisible(mainWindow).start();
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Long press: toggles the star on the pressed contact if the same press is still down and has
     * not moved after 1 s, then resorts the list and scrolls to the top.
     */
    private static class StarToggle extends Thread {
        private final MainWindow mainWindow;
        /**
         * Press timestamp copied at construction; it matching the window's current downTime later
         * shows the same press is still down.
         */
        private final long downTime;

        private StarToggle(MainWindow window) {
            mainWindow = window;
            downTime = window.downTime;
        }

        public void run() {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {}

            if ((mainWindow.mouseDown == 1) && (mainWindow.downTime == downTime) && (mainWindow.mouseMoved == 0) && (!mainWindow.menuMode) && (mainWindow.currentItem >= 0)) {
                if (mainWindow.starName[mainWindow.currentItem]) {
                    Options.removePhone(mainWindow.contactsPhone[mainWindow.currentItem]);
                    mainWindow.starName[mainWindow.currentItem] = false;
                } else {
                    Options.addPhone(mainWindow.contactsPhone[mainWindow.currentItem]);
                    mainWindow.starName[mainWindow.currentItem] = true;
                }
                // Re-sorting moves the row between the starred and unstarred groups.
                mainWindow.calcPositions();
                mainWindow.listTop = 0;
                // The rows have moved, so the release of this touch must not tap the row now under it.
                mainWindow.mouseMoved = 1;
                mainWindow.repaint();
            }
        }
    }

    /**
     * Records the y sample, switches to scrolling after a move of over 15 px on either axis, then
     * shifts listTop by the change since the previous event, clamped the same way as the fling.
     */
    protected void pointerDragged(int x, int y) {
        // Only a touch that began on the list moves it.
        if (mouseDown == 0) return;
        curX = x;
        curY = y;
        // drop the collected samples when the drag direction reverses
        if (coords.size() > 2) {
            // The product of the last sample step and the new step is negative only on a reversal,
            // so the release speed measures only the final leg.
            if ((((Integer) coords.elementAt(coords.size()-1)).intValue() - ((Integer) coords.elementAt(coords.size()-2)).intValue()) * (y - ((Integer) coords.lastElement()).intValue()) < 0) {
                coords.removeAllElements();
                times.removeAllElements();
            }
        }
        coords.addElement(new Integer(y));
        times.addElement(new Long(System.currentTimeMillis()));
        if ((Math.abs(curX - downX) > 15) || (Math.abs(curY - downY) > 15)) {
            mouseMoved = 1;
            // Clearing the highlight also blocks the pending long press, which needs currentItem
            // >= 0.
            currentItem = -1;
        }
        if (mouseMoved == 1) {
            dragBarVisible = true;
            listTop += curY - lastY;
            if (listTop < -(getListHeight() - getHeight())) listTop = -(getListHeight() - getHeight());
            if (listTop > 0) listTop = 0;
            repaint();
        }
        lastX = x;
        lastY = y;
    }

    /**
     * Maps a screen y to the array index of the row under it, or -1 below the last row; rows cover
     * top to top+52 with no gap, e.g. with listTop -20, y 40 falls in the second row (33 to 85).
     */
    private int getCurrentIndex(int y) {
        int top = listTop;
        for(int i = 0; i < contactsCount; i++) {
            if ((y >= top) && (y <= (top + 52))) return positions[i];
            top += 53;
        }
        return -1;
    }

    /**
     * Starts a new gesture: stores the first sample and press time, closes the menu on a touch
     * above it, then selects the row under the finger (starting the long-press timer) or, with the
     * menu open, the menu cell under it.
     */
    protected void pointerPressed(int x, int y) {
        coords = new Vector(200);
        times = new Vector(200);
        coords.addElement(new Integer(y));
        times.addElement(new Long(System.currentTimeMillis()));
        downTime = new Date().getTime();
        // A touch stops a running fling.
        speed = 0;
        mouseDown = 1;
        currentItem = -1;
        mouseMoved = 0;
        downX = x;
        downY = y;
        lastX = x;
        lastY = y;
        curX = x;
        curY = y;
        // A touch above an open menu closes it, and the same touch still selects the row beneath.
        if ((y < getHeight() - 64) && (menuMode)) {
            menuMode = false;
            repaint();
        }
        if ((y >= getHeight() - 64) && menuMode) {

        } else {
            int t = getCurrentIndex(y);
            if (t >= 0) {
                currentItem = t;

                // After 1 s the thread compares this press's downTime before toggling.
                new StarToggle(this).start();

                repaint();
            }
        }
        if ((menuMode) && (y >= getHeight() - 64)) {
            if (x <= getWidth() / 3) currentItem = -2;
            if ((x > getWidth() / 3) && (x <= 2 * getWidth() / 3)) currentItem = -3;
            if (x > 2*getWidth() / 3) currentItem = -4;
            repaint();
        }
    }

    private void showAbout() {
        aboutMode = true;
        repaint();
    }

   /**
    * Ends the gesture: a release without movement counts as a tap, and a moved release decides
    * between stopping and flinging.
    */
   protected void pointerReleased(int x, int y) {
        if (mouseDown == 0) return;
        mouseDown = 0;
        currentItem = -1;
        // A tap ends the about screen, activates a menu cell or opens the QWERTY screen with the
        // tapped row's number.
        if(mouseMoved == 0) {
            if (aboutMode) {
               aboutMode = false;
               repaint();
               return;
            }
            if ((y >= getHeight() - 64) && (menuMode)) {
                if (x <= getWidth() / 3) showAbout();
                if ((x > getWidth() / 3) && (x <= 2 * getWidth() / 3)) {
                    options.load();
                    display.setCurrent(options);
                }
                if (x > 2*getWidth() / 3) {
		    // The exit cell builds the end configuration once and hands it with the MIDlet to the
		    // ad manager's showAtEnd call.
		    vservMidlet = midlet;
		    if (isEndInstanceRunning) return;
		    isEndInstanceRunning = true;
		    configHashTable = new Hashtable();
		    configHashTable.put("staticAdOnlyOnFailure", "false");
		    configHashTable.put("zoneId", "YOUR_ZONE_ID");
		    configHashTable.put("viewMandatory", "true");
		    configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
		    configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		    configHashTable.put("staticAdPosition", "0");
		    configHashTable.put("staticAdTemplate", "staticAd_end.txt");
		    configHashTable.put("showAds", "true");
		    new VservManager(vservMidlet, configHashTable).showAtEnd();

                    return;
                }
            } else {
                int item = getCurrentIndex(y);
                if (item < 0) return;

                qwerty.setPhone(contactsPhone[item]);
                qwerty.beforeShow();
                display.setCurrent(qwerty);
            }
        } else {
            Date date = new Date();
            // Speed uses at most the last 40 samples: the distance from sample t to the release
            // point over the elapsed 41 ms units; e.g. 200 px in 205 ms gives 200/5 = 40 px per
            // step.
            int t = coords.size() - 40;
            if (t < 0) t = 0;
            // The divisor is integer milliseconds / 41; a drag shorter than 41 ms over the window
            // has no whole unit and gets the top speed below in its direction.
            long units = (date.getTime() - ((Long) times.elementAt(t)).longValue()) / 41;
            int distance = y - ((Integer) coords.elementAt(t)).intValue();
            speed = units > 0 ? distance / units : distance * 130;

            // Clamped to 130 px per step in either direction.
            if (speed < -130) speed = -130;
            if (speed > 130) speed = 130;
            int lastCoord = ((Integer) coords.lastElement()).intValue();
            long lastTime = ((Long) times.lastElement()).longValue();
            // A finger that held still for more than 200 ms before lifting, or that ended under
            // 15 px from where it started, does not fling: the list stops and the scroll bar hides
            // 1 s later.
            if (((Math.abs(lastCoord - y) < 15) && (date.getTime() - lastTime > 200)) || (Math.abs(downY - y) < 15)) {
                speed = 0;
                new DragBarVisible(this).start();
                return;
            }
            // Otherwise the fling thread takes over with this speed.
            new KineticScrolling(this).start();
        }
    }

}
