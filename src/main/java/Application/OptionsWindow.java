/*
 * Full-screen settings canvas that edits two flags, a delivery report and a vertical keyboard, on
 * working copies instead of on Options directly. load copies the saved values into the working
 * fields, and taps on the two boxes flip them and repaint. The OK button writes both back to
 * Options and shows the owner, while Cancel or key code -7 shows the owner without saving.
 * setDisplay and setMainWindow must run before any of these returns, and load before showing, so
 * the boxes match the saved state.
 */
package Application;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OptionsWindow extends Canvas {

    Display display;
    private MainWindow owner;
    /**
     * Working copies, committed to Options only by the OK button.
     */
    boolean tempVertical;
    boolean tempReport;

    public void load() {
        tempReport = Options.getReport();
        tempVertical = Options.getVertical();
    }

    public void setMainWindow(MainWindow value) {
        owner = value;
    }

    /**
     * Fills the rectangle with a vertical gradient of horizontal bands from color1 at y1 to color2
     * at the last band, each color given as 0xRRGGBB.
     */
    private void drawRect(Graphics gr, int color1, int color2, int x1, int y1, int x2, int y2) {
        int r1 = (color1 & 0x00FF0000) >> 16;
        int g1 = (color1 & 0x0000FF00) >> 8;
        int b1 = (color1 & 0x000000FF);

        int r2 = (color2 & 0x00FF0000) >> 16;
        int g2 = (color2 & 0x0000FF00) >> 8;
        int b2 = (color2 & 0x000000FF);


        //рисуем градиент полосами
        int count = (y2 - y1) / 3;
        if (count < 0) {
            count = -count;  //число полос зависит от высоты
        }
        if (count < 8) {
            count = 8;     //минимальное число полос
        }
        int crd1 = 0, crd2 = 0;
        for (int i = 0; i < count; i++) {
            crd1 = i * (y2 - y1) / count + y1;
            crd2 = (i + 1) * (y2 - y1) / count + y1;
            // When the height is less than count, integer division makes some bands empty, and
            // those are skipped.
            if (crd1 != crd2) {
                gr.setColor(i * (r2 - r1) / (count - 1) + r1, i * (g2 - g1) / (count - 1) + g1, i * (b2 - b1) / (count - 1) + b1);
                gr.fillRect(x1, crd1, x2 - x1, crd2 - crd1);
            }
        }

    }

    public void setDisplay(Display value) {
        display = value;
    }

    public void init() {
        this.setFullScreenMode(true);
    }

    public void paint(Graphics g) {
        //фон
        g.setColor(10, 10, 10);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(240, 240, 240);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // A checked box is drawn with a dot at its centre, 25 or 75.
        if (tempReport) {
            drawRect(g, 7339776, 5751811, 10, 10, 40, 40);
            g.setColor(70, 70, 70);
            g.fillArc(20, 20, 10, 10, 0, 360);
        } else {
            drawRect(g, 14474460, 11908533, 10, 10, 40, 40);
        }

        if (tempVertical) {
            drawRect(g, 7339776, 5751811, 10, 60, 40, 90);
            g.setColor(70, 70, 70);
            g.fillArc(20, 70, 10, 10, 0, 360);
        } else {
            drawRect(g, 14474460, 11908533, 10, 60, 40, 90);
        }

        //рамка
        g.setColor(110, 110, 110);
        g.drawRect(10, 10, 30, 30);
        g.drawRect(10, 60, 30, 30);
        g.setColor(220, 220, 220);

        // Each label's text is centred vertically on its box's middle row.
        g.drawString("Отчет о доставке", 50, 25 - g.getFont().getHeight() / 2, 0);
        g.drawString("Вертикальная клавиатура", 50, 75 - g.getFont().getHeight() / 2, 0);

        //кнопки
        //заполняем
        g.fillRoundRect(20, getHeight() - 60, 80, 40, 7, 7);
        g.fillRoundRect(140, getHeight() - 60, 80, 40, 7, 7);
        //контур
        g.setColor(110, 110, 110);
        g.drawRoundRect(20, getHeight() - 60, 80, 40, 7, 7);
        g.drawRoundRect(140, getHeight() - 60, 80, 40, 7, 7);
        //надписи
        g.setColor(30, 30, 30);
        g.drawString("ОК", 60 - g.getFont().stringWidth("ОК") / 2, getHeight() - 40 - g.getFont().getHeight() / 2, 0);
        g.drawString("Отмена", 180 - g.getFont().stringWidth("Отмена") / 2, getHeight() - 40 - g.getFont().getHeight() / 2, 0);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -7) {
            display.setCurrent(owner);
        }
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerPressed(int x, int y) {
        // Bounds are inclusive and match the 30x30 boxes drawn in paint, and each test below runs
        // independently.
        if ((x >= 10) & (y >= 10) & (x <= 40) & (y <= 40)) {
            tempReport = !tempReport;
            repaint();
        }

        if ((x >= 10) & (y >= 60) & (x <= 40) & (y <= 90)) {
            tempVertical = !tempVertical;
            repaint();
        }

        // OK commits both working flags before returning, so Cancel and key -7 discard any
        // toggles.
        if ((x >= 20) & (y >= getHeight() - 60) & (x <= 100) & (y <= getHeight() - 20)) {
            Options.setReport(tempReport);
            Options.setVertical(tempVertical);
            display.setCurrent(owner);
        }

        if ((x >= 140) & (y >= getHeight() - 60) & (x <= 220) & (y <= getHeight() - 20)) {
            display.setCurrent(owner);
        }
    }

    protected void pointerReleased(int x, int y) {
    }
}
