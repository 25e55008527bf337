/*
 * Implements an on-screen touch keyboard for composing a text and sending it as an SMS. The text
 * lives in `text` with a character index `cursor`. makeLines wraps it into `lines` and
 * `lines_start` and derives cursor_line and cursor_pos, which paint uses. Pointer events are first
 * converted to portrait coordinates when in landscape. getTrueButton turns a point into a
 * row*16+col code, and pointerClicked acts on that code: rows 1–3 insert the strings the fill
 * methods put into the row arrays, row 4 switches layouts or inserts space and separators, and row
 * 5 means cancel, send or backspace. init has to run first because it stores the Display, loads
 * the images and calls beforeShow, which sets the font and geometry; setPhone and setMainWindow
 * supply the recipient and the screen to return to, and two small threads read the shared fields
 * to repeat backspace and to vibrate.
 */
package Application;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * QWERTY implements logic of QWERTY-like keyboard
 */
public class QWERTY extends Canvas
{
	/**
	 * Each letter row has 11 keys indexed by column. The _caption entry is drawn on the key and
	 * shown in the popup, while the _char entry is what addString inserts. In the two smiley
	 * layouts the captions of rows 1 and 2 are numbers that get parsed with Integer.parseInt into
	 * indexes of smiles.
	 */
	private String row1_caption[] = new String[11];
	/**
	 * Short text labels drawn in place of a smiley image when drawSmile returns false; only
	 * fillSmileys and fillSmileys2 set them.
	 */
	private String row1_alternative[] = new String[11];
	private String row1_char[] = new String[11];

	private String row2_caption[] = new String[11];
	private String row2_alternative[] = new String[11];
	private String row2_char[] = new String[11];

	/**
	 * Row 3 has no alternative array because paintCaptions always draws its captions as text, in
	 * every layout.
	 */
	private String row3_caption[] = new String[11];
	private String row3_char[] = new String[11];

	/**
	 * Only bottom-row columns 9 and 10 come from these arrays. Columns 0–3 switch layouts and
	 * columns 4–8 form the space bar, and pointerClicked handles both directly.
	 */
	private String row4_caption[] = new String[2];
	private String row4_char[] = new String[2];

	/**
	 * Images indexed by the numeric smiley captions and filled by init. Slots that are skipped or
	 * fail to load stay null, and drawSmile checks for that.
	 */
	private Image smiles[] = new Image[50];
   
	Display display;
	Displayable backto;
	
	/**
	 * Key background images chosen by size in draw3DButton. Indexes 0–4, 10 and 11 are the normal
	 * look and 5–9, 12 and 13 the selected look.
	 */
	private Image kimages[] = new Image[14];

   private Font drawFont; // font to draw this canvas with
  
	// STATE TEMP
	private int lastKey = -1;
	/**
	 * Caption of the last key pressed in rows 1–3, or empty for any other key. drawPopup shows it
	 * while the pointer is held.
	 */
	private String currentCaption = "";
	/**
	 * Set from the button code in pointerClicked so that paintBigBorders draws that key as
	 * selected. pointerReleased sets both back to 0, and since no key is row 0, nothing stays
	 * highlighted.
	 */
	private int currentRow = 0, currentCol = 0;

   // smileKey = 0 если 1 и 2 ряд это текст. smileKey = 1 если 1 и 2 ряд это смайлик
   private int smileKey = 0;

	/**
	 * String inserted by the latest addString. restore removes that many characters, so dragging
	 * onto another key replaces a whole multi-character smiley rather than just its last
	 * character.
	 */
	private String lastAdded = "";

	// mouse reaction states
	private int x_down = 0, y_down = 0;
	/**
	 * Previous pointer position; pointerDragged scrolls the text by the vertical difference
	 * between this and the new point.
	 */
	private int x_last = 0, y_last = 0;

	/**
	 * xy_moved becomes 1 once a drag goes more than 20 px from the press point. xy_down is 1 while
	 * the pointer is held and is polled by AutoBackSpaceTask. xy_key holds the row*16+col code of
	 * the key under the pointer.
	 */
	private int xy_moved = 0, xy_down = 0, xy_key = 0;
	
	// current keyboard layout, 0..6
	private int curkeyboard = 0;
	/**
	 * Copy of curkeyboard made on every bottom-row press; sending and cancelling put it back to
	 * -1.
	 */
	private int lastcurkeyboard = -1;

	/**
	 * Logical portrait-layout size that all drawing and hit tests use. In landscape it is the
	 * screen size with width and height swapped, because paint rotates the finished image.
	 */
	private int canvasWidth, canvasHeight;
	/**
	 * Read from Options.getVertical in setOrientation and beforeShow. It also decides whether the
	 * pointer handlers swap their coordinates.
	 */
	private int orientation; // 0 - rotated (landscape) mode, 1 - vertical mode

	// top of the text area scroll in pixels
	private int texttop=0;

	// vibration on key press
	private boolean vibratemode = false;

	// ukrainian letters instead of some russian ones
	private boolean ukrainianmode = false;

	// real text
	public String text = "";

	// text string and position of caret (cursor)
	private String lines[] = new String[200];
	/**
	 * Index in text where each display line begins. clickTextArea adds a column to it to get an
	 * absolute cursor.
	 */
	private int lines_start[] = new int[200];
	
	/**
	 * Number of valid entries in lines as set by makeLines; paintText draws exactly that many
	 * lines.
	 */
	private int lines_count = -1;
	/**
	 * Set to 1 after each edit and to 0 when the text area is scrolled by dragging.
	 */
	private int tocursor = 0;
	
	// cursor character position in text
	public int cursor = 0;
	
	// cursor line position in lines
	int cursor_line=0;
	
	// cursor character position in line
	int cursor_pos=0;

	/**
	 * Offscreen buffer the whole canvas is painted into. paint recreates it whenever the logical
	 * size changes.
	 */
	private Image canvasImage = null;
   
	/**
	 * Colors are 0x00RRGGBB. beforeShow overwrites all three, so the setters only take effect when
	 * they are called after beforeShow.
	 */
	private int backColor = 0x00FFFFFF;
	private int foreColor = 0x00000000;
	private int cursorColor = 0x00CCCCCC;

	/**
	 * Left margin that centres the 11 keys inside canvasWidth. setOrientation and beforeShow set
	 * it together with keyWidth and keyHeight.
	 */
	private int keyboardoffset = 0;
	private int keyWidth = 0;
	private int keyHeight = 0;

	// recipient of the message
	private String phone;
	/**
	 * Screen shown again after a successful send or a cancel.
	 */
	private MainWindow owner;

	public void setMainWindow(MainWindow value)
	{
		owner = value;
	}

	public void setPhone(String value)
	{
		phone = value;
	}

	// convert windows-1251 characters to unicode
	public String cStr(String val)
	{
		String t = "";
		for( int i=0; i<val.length(); i++ )
		{
			// Characters are mapped one at a time and anything not listed passes through
			// unchanged; for example a tab (9) becomes a space (32). The range rule shifts 192–255
			// by 848, so 192 becomes 1040 and 255 becomes 1103, which moves the whole 64-code
			// block into the Unicode Cyrillic range.
			int ch = val.charAt(i);
			if( ch==9 ) ch=32;
			if( ch==168 ) ch=1025;
			if( ch==184 ) ch=1105;
			if( ch==151 ) ch=45;
			if( ch==150 ) ch=45;
			if( ch==148 ) ch=34;
			if( ch==179 ) ch=105;
			if( ch==178 ) ch=73;
			if( ch==165 ) ch=1168;
			if( ch==180 ) ch=1169;
			if( ch==180 ) ch=1169;
			if( ch==191 ) ch=1111;
			if( ch==175 ) ch=1031;
			if( ch==132 || ch==147 ) ch=34;
			if( ch>=192 && ch<=255 ) ch+=848;
			t = t + (char)ch;
		}
		return t;
	}

	/*!
	 * Return display that for displaying this canvas
	 */
	public Display getDisplay()
	{
		// Returns null until init has stored the Display.
		return display;
	}

	public void setBackColor(int value)
	{
		backColor = value;
	}
	public void setForeColor(int value)
	{
		foreColor = value;
	}
	public void setCursorColor(int value)
	{
		cursorColor = value;
	}

	/*!
	 * reset the text and the input state
	 * @return empty string
	 */
	public String inputString()
	{
			// Clears the text and the cursor. Setting lines_count to 0 makes paintText draw no
			// lines, and only the first two line slots are blanked. The return value is always the
			// empty string.
			text="";
			lines_count=0;
			lines[0]="";
			lines[1]="";

			cursor=0;
			cursor_line=0;
			cursor_pos=0;
			clickedOK=0;
			xy_down = 0;
			xy_moved = 0;
			
			// Only asks the VM for a collection, after the old text and line strings have been
			// dropped.
			System.gc();
			
			return "";

	}

	// fill numbers keyboard
	private void fillNumbers()
	{
		// In this layout the caption and the inserted character are the same symbol in every slot,
		// so what gets inserted matches the key label. The alternatives are left untouched because
		// only the smiley layouts draw them.
		row1_caption[0]="1";
		row1_char[0]="1";
		row1_caption[1]="2";
		row1_char[1]="2";
		row1_caption[2]="3";
		row1_char[2]="3";
		row1_caption[3]="4";
		row1_char[3]="4";
		row1_caption[4]="5";
		row1_char[4]="5";
		row1_caption[5]="6";
		row1_char[5]="6";
		row1_caption[6]="7";
		row1_char[6]="7";
		row1_caption[7]="8";
		row1_char[7]="8";
		row1_caption[8]="9";
		row1_char[8]="9";
		row1_caption[9]="0";
		row1_char[9]="0";
		row1_caption[10]="-";
		row1_char[10]="-";
		row2_caption[0]="!";
		row2_char[0]="!";
		row2_caption[1]="@";
		row2_char[1]="@";
		row2_caption[2]="#";
		row2_char[2]="#";
		row2_caption[3]="$";
		row2_char[3]="$";
		row2_caption[4]="%";
		row2_char[4]="%";
		row2_caption[5]="^";
		row2_char[5]="^";
		row2_caption[6]="&";
		row2_char[6]="&";
		row2_caption[7]="*";
		row2_char[7]="*";
		row2_caption[8]="(";
		row2_char[8]="(";
		row2_caption[9]=")";
		row2_char[9]=")";
		row2_caption[10]="_";
		row2_char[10]="_";
		row3_caption[0]="?";
		row3_char[0]="?";
		row3_caption[1]="\\";
		row3_char[1]="\\";
		row3_caption[2]="|";
		row3_char[2]="|";
		row3_caption[3]="/";
		row3_char[3]="/";
		row3_caption[4]="<";
		row3_char[4]="<";
		row3_caption[5]=">";
		row3_char[5]=">";
		row3_caption[6]="[";
		row3_char[6]="[";
		row3_caption[7]="]";
		row3_char[7]="]";
		row3_caption[8]=";";
		row3_char[8]=";";
		row3_caption[9]=":";
		row3_char[9]=":";
		row3_caption[10]="+";
		row3_char[10]="+";
		row4_caption[0]="\"";
		row4_char[0]="\"";
		row4_caption[1]="=";
		row4_char[1]="=";
	}

	private void fillSmileys()
	{
		 // Captions 0–21 in rows 1 and 2 index smiles, row1_char and row2_char hold the emoticon
		 // text that is inserted, and the alternatives are short labels drawn when the image can't
		 // be shown.
		 row1_caption[0] = "0";
		 row1_char[0] = ":-)";
		 row1_alternative[0] =":)";

		 row1_caption[1] = "1";
		 row1_char[1] = ":-(";
		 row1_alternative[1] =":(";
		
		 row1_caption[2] = "2";
		 row1_char[2] = ";-)";
		 row1_alternative[2] =";)";
		 
		 row1_caption[3] = "3";
		 row1_char[3] = ":-P";
		 row1_alternative[3] =":P";
		
		 row1_caption[4] = "4";
		 row1_char[4] = "8-)";
		 row1_alternative[4] ="8)";
		
		 row1_caption[5] = "5";
		 row1_char[5] = ":-D";
		 row1_alternative[5] =":D";
		
		 row1_caption[6] = "6";
		 row1_char[6] = ":-[";
		 row1_alternative[6] =":[";
		 
		 row1_caption[7] = "7";
		 row1_char[7] = "O:-)";
		 row1_alternative[7] ="O:)";
		
		 row1_caption[8] = "8";
		 row1_char[8] = "=-0";
		 row1_alternative[8] ="=-0";
		 
		 row1_caption[9] = "9";
		 row1_char[9] = ":-*";
		 row1_alternative[9] =":*";
		 
		 row1_caption[10] = "10";
		 row1_char[10] = ":'(";
		 row1_alternative[10] = ":'(";
		 
		 row2_caption[0] = "11";
		 row2_char[0] = ":-X";
		 row2_alternative[0] = ":X";
		 
		 row2_caption[1] = "12";
		 row2_char[1] = ">:0";
		 row2_alternative[1] = ">:0";
		 
		 row2_caption[2] = "13";
		 row2_char[2] = ":-|";
		 row2_alternative[2] = ":|";
		 
		 row2_caption[3] = "14";
		 row2_char[3] = ":-\\";
		 row2_alternative[3] = ":\\";
		
		 row2_caption[4] = "15";
		 row2_char[4] = "*JOKINGLY*";
		 row2_alternative[4] = "jok";
		 
		 row2_caption[5] = "16";
		 row2_char[5] = "]:->";
		 row2_alternative[5] = "]:>";
		 
		 row2_caption[6] = "17";
		 row2_char[6] = "[:-}";
		 row2_alternative[6] = "[:}";
		 
		 row2_caption[7] = "18";
		 row2_char[7] = "@}->--";
		 row2_alternative[7] = "ros";
		 
		 row2_caption[8] = "19";
		 row2_char[8] = ":-!";
		 row2_alternative[8] = ":!";
		 
		 row2_caption[9] = "20";
		 row2_char[9] = "*TIRED*";
		 row2_alternative[9] = "tir";
		 
		 row2_caption[10] = "21";
		 row2_char[10] = "*STOP*";
		 row2_alternative[10] = "stp";
		 
		 row3_caption[0] = "oO";
		 row3_char[0] = "oO";
		 
		 row3_caption[1] = "o_O";
		 row3_char[1] = "o_O";
		 
		 row3_caption[2] = "O_o";
		 row3_char[2] = "O_o";
		 
		 row3_caption[3] = "OMG";
		 row3_char[3] = "OMG";
		 
		 row3_caption[4] = "WTF";
		 row3_char[4] = "WTF";
		 
		 row3_caption[5] = "^_^";
		 row3_char[5] = "^_^";
		 
		 row3_caption[6] = "T_T";
		 row3_char[6] = "T_T";
		 
		 row3_caption[7] = "-_-";
		 row3_char[7] = "-_-";
		 
		 row3_caption[8] = "[:||:]";
		 row3_char[8] = "[:||:]";
		 
		 row3_caption[9] = "[:|||:]";
		 row3_char[9] = "[:|||:]";
		 
		 row3_caption[10] = "()()";
		 row3_char[10] = "()()";
		 
		 row4_caption[0] = "'";
		 row4_char[0] = "'";
		 
		 // The last bottom key has a blank caption because drawReturn paints an arrow on it, and
		 // it inserts a newline.
		 row4_caption[1] = " ";
		 row4_char[1] = "\n";
	}


	private void fillSmileys2(){

		 // Captions here run through 22–46 but leave out 32, 39 and 45, which are the indexes init
		 // does not load. Every other caption therefore has an image slot.
		 row1_caption[0] = "22";
		 row1_char[0] = "*KISSING*";
		 row1_alternative[0] = "kis";
		 
		 row1_caption[1] = "23";
		 row1_char[1] = "*KISSED*";
		 row1_alternative[1] = "ksd";
		 
		 row1_caption[2] = "24";
		 row1_char[2] = "*THUMBS UP*";
		 row1_alternative[2] = "thu";
		 
		 row1_caption[3] = "25";
		 row1_char[3] = "*DRINK*";
		 row1_alternative[3] = "dri";
		 
		 row1_caption[4] = "26";
		 row1_char[4] = "*IN LOVE*";
		 row1_alternative[4] = "ilv";
		 
		 row1_caption[5] = "27";
		 row1_char[5] = "@=";
		 row1_alternative[5] = "@=";
		 
		 row1_caption[6] = "28";
		 row1_char[6] = "*HELP*";
		 row1_alternative[6] = "hlp";
		 
		 row1_caption[7] = "29";
		 row1_char[7] = "\\m/";
		 row1_alternative[7]= "\\m/";
		 
		 row1_caption[8] = "30";
		 row1_char[8] = "%)";
		 row1_alternative[8] = "%)";
		 
		 row1_caption[9] = "31";
		 row1_char[9] = "*OK*";
		 row1_alternative[9] = "ok";
		
		
		 row1_caption[10] = "46";
		 row1_char[10] = "*WALL*";
		 row1_alternative[10] = "wal";
		 
		 row2_caption[0] = "33";
		 row2_char[0] = "*SORRY*";
		 row2_alternative[0] = "sor";
		 
		 row2_caption[1] = "34";
		 row2_char[1] = "*BRAVO*";
		 row2_alternative[1] = "bra";
		 
		 row2_caption[2] = "35";
		 row2_char[2] = "*ROFL*";
		 row2_alternative[2] = "rof";
		 
		 row2_caption[3] = "36";
		 row2_char[3] = "*PARDON*";
		 row2_alternative[3] = "par";
		 
		 row2_caption[4] = "37";
		 row2_char[4] = "*NO*";
		 row2_alternative[4] = "no";
		 
		 row2_caption[5] = "44";
		 row2_char[5] = "*YES*";
		 row2_alternative[5] = "yes";
		 
		 row2_caption[6] = "38";
		 row2_char[6] = "*CRAZY*";
		 row2_alternative[6] = "cra";
		 
		 row2_caption[7] = "40";
		 row2_char[7] = "*DANCE*";
		 row2_alternative[7] = "dan";
		 
		 row2_caption[8] = "42";
		 row2_char[8] = "*HI*";
		 row2_alternative[8] = "hi";
		 
		 row2_caption[9] = "43";
		 row2_char[9] = "*BYE*";
		 row2_alternative[9] = "bye";
		 
		 row2_caption[10] = "41";
		 row2_char[10] = "*YAHOO*";
		 row2_alternative[10] = "yah";
		 
		 
		 
		 row3_caption[0] = ":-))";
		 row3_char[0] = ":-))";
		 
		 row3_caption[1] = ":-((";
		 row3_char[1] = ":-((";
		 
		 row3_caption[2] = "))";
		 row3_char[2] = "))";
		 
		 row3_caption[3] = ")))";
		 row3_char[3] = ")))";
		 
		 // The caption is a short label, while the key inserts the full run: five closing brackets
		 // here, and ten for ")x10".
		 row3_caption[4] = ")x5";
		 row3_char[4] = ")))))";
		 
		 row3_caption[5] = ")x10";
		 row3_char[5] = "))))))))))";
		 
		 row3_caption[6] = "((";
		 row3_char[6] = "((";
		 
		 row3_caption[7] = "(((";
		 row3_char[7] = "(((";
		 
		 row3_caption[8] = "(x5";
		 row3_char[8] = "(((((";
		 
		 row3_caption[9] = "(x10";
		 row3_char[9] = "((((((((((";
		 
		 row3_caption[10] = "(:";
		 row3_char[10] = "(:";

		 row4_caption[0] = "'";
		 row4_char[0] = "'";
		 
		 row4_caption[1] = " ";
		 row4_char[1] = "\n";
		 
	}

	private void draw3DButton(Graphics g, int x1, int y1, int x2, int y2)
	{
		// Same drawing with selected equal to 0, which picks the normal image set or the grey
		// gradient.
		draw3DButton(g, x1, y1, x2, y2, 0);
	}
	/**
	 * A prebuilt image is used when the box size x2-x1 by y2-y1 matches one of seven sizes; any
	 * other size falls back to a gradient from drawRect. Letter keys span keyWidth-2 in each
	 * direction, so keyWidth 36 gives 34×34 with a 178-wide space bar, and keyWidth 29 gives 27×27
	 * with a 143-wide space bar. The side buttons give 36×32, 36×56 and 36×90.
	 */
	private void draw3DButton(Graphics g, int x1, int y1, int x2, int y2, int selected)
	{
		boolean flag=false;
		if (selected==1)
		{
			if (((x2-x1)==34) && ((y2-y1)==34)) {flag=true; g.drawImage(kimages[5],x1,y1,0); }
			if (((x2-x1)==27) && ((y2-y1)==27)) {flag=true; g.drawImage(kimages[6],x1,y1,0); }
			if (((x2-x1)==36) && ((y2-y1)==32)) {flag=true; g.drawImage(kimages[7],x1,y1,0); }
			if (((x2-x1)==36) && ((y2-y1)==56)) {flag=true; g.drawImage(kimages[8],x1,y1,0); }
			if (((x2-x1)==36) && ((y2-y1)==90)) {flag=true; g.drawImage(kimages[9],x1,y1,0); }
			if (((x2-x1)==178) && ((y2-y1)==34)) {flag=true; g.drawImage(kimages[13],x1,y1,0); }
			if (((x2-x1)==143) && ((y2-y1)==27)) {flag=true; g.drawImage(kimages[12],x1,y1,0); }
			if (!flag)
				drawRect(g,0x005387d1,0x00386cb7,x1,y1,x2,y2);
		} else {
			if (((x2-x1)==34) && ((y2-y1)==34)) {flag=true; g.drawImage(kimages[0],x1,y1,0); }
			if (((x2-x1)==27) && ((y2-y1)==27)) {flag=true; g.drawImage(kimages[1],x1,y1,0); }
			if (((x2-x1)==36) && ((y2-y1)==32)) {flag=true; g.drawImage(kimages[2],x1,y1,0); }
			if (((x2-x1)==36) && ((y2-y1)==56)) {flag=true; g.drawImage(kimages[3],x1,y1,0); }
			if (((x2-x1)==36) && ((y2-y1)==90)) {flag=true; g.drawImage(kimages[4],x1,y1,0); }
			if (((x2-x1)==178) && ((y2-y1)==34)) {flag=true; g.drawImage(kimages[11],x1,y1,0); }
			if (((x2-x1)==143) && ((y2-y1)==27)) {flag=true; g.drawImage(kimages[10],x1,y1,0); }
			if (!flag)
				drawRect(g,0x004e4e4e,0x00101010,x1,y1,x2,y2);
		}
		// Short 3-pixel strokes in backColor at all four corners make them look rounded. The
		// caller's color is restored afterwards so the following drawRoundRect outlines still use
		// grey.
		int c=g.getColor();
		g.setColor( backColor );
      g.drawLine(x1,y1,x1,y1+3);
      g.drawLine(x1,y1,x1+3,y1);
      g.drawLine(x2,y1,x2-3,y1);
		g.drawLine(x2, y1, x2, y1+3);
      g.drawLine(x1, y2, x1+3, y2);
      g.drawLine(x1, y2, x1, y2-3);
      g.drawLine(x2, y2, x2-3, y2);
      g.drawLine(x2, y2, x2, y2-3);
		g.setColor(c);
	}

   // fill the rectangle with a vertical gradient from color1 to color2
   protected static void drawRect(Graphics gr, int color1, int color2, int x1, int y1, int x2, int y2) {
      int lastColor = gr.getColor();
      // The two colors are split into 8-bit red, green and blue channels so that each channel can
      // be interpolated on its own.
      int r1 = (color1 & 0x00ff0000) >> 16;
      int g1 = (color1 & 0x0000ff00) >> 8;
      int b1 = (color1 & 0x000000ff);
      int r2 = (color2 & 0x00ff0000) >> 16;
      int g2 = (color2 & 0x0000ff00) >> 8;
      int b2 = (color2 & 0x000000ff);
      
      int count = y2 - y1;
      if (count < 0) 
      {
        count = - count;
      }

      if( count < 8 )
      {
         count=8;
      }
          
      int crd1 = 0;
		int crd2 = 0;
      // Each pixel row i from y1 to y2 is filled 1 px high, with every channel at (i-y1)/(y2-y1-1)
      // of the way from color1 to color2. For y1 0 and y2 33, row 0 gets color1 and row 32 gets
      // color2. A height of exactly 1 would make the divisor zero.
      for (int i = y1; i <= y2; i++) {
			crd1 = i;
			crd2 = i + 1;
         gr.setColor((((i - y1) * (r2 - r1)) / (y2 - y1 - 1)) + r1, 
                  (((i - y1) * (g2 - g1)) / (y2 - y1 - 1)) + g1, 
                  (((i - y1) * (b2 - b1)) / (y2 - y1 - 1)) + b1);
		
		gr.fillRect( x1, crd1, x2-x1, crd2-crd1);
      }
      // Puts back the color that was current on entry so the caller's drawing continues unchanged.
      gr.setColor(lastColor);
   }



	// draw return key
	private void drawReturn(Graphics g, int qx1, int qy1)
	{
		// Builds an arrow inside the key whose top-left corner is qx1,qy1. A vertical stroke sits
		// at 6/8 of the key width and runs down to 6/8 of the key height, a horizontal stroke runs
		// left to 2/8 of the width, and a triangle 8 px tall ends at x5. With keyWidth 36 that
		// puts the stroke at x offset 27 and the tip at x offset 9.
		int x1=qx1+keyWidth*6/8, y1=qy1+keyWidth*2/8;
		int x2=x1, y2=qy1+keyHeight*6/8;
		int x5=qx1+keyWidth*2/8, y5=qy1+keyHeight*6/8; // low arrow end
		int x3=qx1+keyWidth*3/8, y3=y5-4;
		int x4=x3, y4=y5+4;

		g.drawLine(x1,y1,x2,y2);
		g.drawLine(x2,y2,x5,y5);
		g.fillTriangle(x3,y3,x4,y4,x5,y5);

		// On keys wider than 25 px both strokes are doubled by a pixel so they look thicker.
		if (keyWidth>25)
		{
			g.drawLine(x1-1,y1,x2-1,y2);
			g.drawLine(x2,y2+1,x5,y5+1);
		}
	}

	// draw smiley image by its index, false if it can't be drawn
	private boolean drawSmile(Graphics g,String smile,int x,int y)
	{
		// Draws nothing on keys 25 px wide or narrower, or when the slot is null, and returns
		// false so paintCaptions writes the alternative text instead. The caption must be a
		// number, otherwise parseInt throws. The image is centred using its own size within
		// keyWidth by keyHeight.
		if (keyWidth>25)
		{
			if (smiles[Integer.parseInt(smile)]==null) return false;
			Image sm = smiles[Integer.parseInt(smile)];
			g.drawImage(sm,x+(keyWidth-sm.getWidth())/2,y+(keyHeight-sm.getHeight())/2,0);
			return true;
		} else return false;
			 
	}

	// drawing popup active key
	private void drawPopup(Graphics g)
	{
		// no popup for the bottom row and special keys
		if (currentRow==0) return;

		// top of popup
		int x0=0,x1=0,x2=0,x3=0,x4=0,x5=0,y0=0,y1=0,y2=0,y3=0,y4=0,y5=0;
      // Width of the popup's content: the text width in the current font, or the smiley image
      // width when smileKey is 1.
      int width=smileKey==0?g.getFont().stringWidth(currentCaption):smiles[Integer.parseInt(currentCaption)].getWidth();

		// When the popup would reach past canvasWidth it is mirrored to grow leftwards from the
		// key. For example, with keyboardoffset 2, keyWidth 36, column 10, a content width of 20
		// and canvasWidth 400, the test gives 2+360+12+20+20 = 414, so the popup is mirrored.
		// Point 0 sits at the top edge of the pressed key's row, because row r starts at
		// canvasHeight-(5-r)*keyHeight. Point 1 is the tail corner 12 px across and 16 px up,
		// points 2–4 frame the box above it, and point 5 closes the tail 10 px along the box
		// bottom.
		if (keyboardoffset + keyWidth*currentCol + 12 + width + 20>canvasWidth)
		{
			// invert 
			x0=keyboardoffset + keyWidth*currentCol; y0=canvasHeight-(5-currentRow)*keyHeight;
			x1=x0-12-0; y1=y0-16-0;
			x2=x1; y2=y1-((smileKey==1)? smiles[Integer.parseInt(currentCaption)].getHeight()+6 :g.getFont().getHeight()+8);
			x3=x2-width-20; y3=y2;
			x4=x3; y4=y1;
			x5=x1-10; y5=y4;
			x0-=5; x1-=5; x2-=5; x3-=5; x4-=5; x5-=5;
		} else {
			x0=keyboardoffset + keyWidth*currentCol; y0=canvasHeight-(5-currentRow)*keyHeight;
			x1=x0+12+0; y1=y0-16-0;
			x2=x1; y2=y1-((smileKey==1)? smiles[Integer.parseInt(currentCaption)].getHeight()+6 :g.getFont().getHeight()+8);
			x3=x2+width+20; y3=y2;
			x4=x3; y4=y1;
			x5=x1+10; y5=y4;
			x0+=5; x1+=5; x2+=5; x3+=5; x4+=5; x5+=5;
		}
		

		// The box and tail are filled with the background before the outline is drawn, so the
		// popup hides the keys beneath it. The two fillRect branches cover the mirrored case,
		// where x3 lies left of x2.
		g.setColor(backColor);
	
		if (x2<x3)
			g.fillRect(x2,y2,x3-x2,y4-y3);
		else
			g.fillRect(x3,y2,x2-x3,y4-y3);
		g.fillTriangle(x0,y0,x1,y1,x5,y5);
		g.setColor(foreColor);
		g.drawLine(x0,y0,x1,y1);
		g.drawLine(x1,y1,x2,y2);
		g.drawLine(x3,y3,x2,y2);
		g.drawLine(x4,y4,x3,y3);
		g.drawLine(x4,y4,x5,y5);
		g.drawLine(x0,y0,x5,y5);

		// The content is placed 10 px inside the box's left edge, which is x3 when mirrored and x1
		// otherwise, and centred vertically between y2 and y1.
		if (keyboardoffset + keyWidth*currentCol + 12 + width + 20>canvasWidth)
		{
         if (smileKey==0)
				g.drawString(currentCaption,x3+10,y2+(y1-y2-g.getFont().getHeight())/2,0);
         else
				g.drawImage(smiles[Integer.parseInt(currentCaption)],x3+10,y2+(y1-y2-smiles[Integer.parseInt(currentCaption)].getHeight())/2,0);

		} else {
         if( smileKey==0 )
				g.drawString(currentCaption,x1+10,y2+(y1-y2-g.getFont().getHeight())/2,0);
         else
				g.drawImage(smiles[Integer.parseInt(currentCaption)],x1+10,y2+(y1-y2-smiles[Integer.parseInt(currentCaption)].getHeight())/2,0);
		}

	}

	private void fillEnglishNormal()
	{
		// Latin lowercase layout. Caption and character are always equal, and some slots at the
		// row ends hold punctuation.
		row1_caption[0]="q";row1_char[0]="q";
		row1_caption[1]="w";row1_char[1]="w";
		row1_caption[2]="e";row1_char[2]="e";
		row1_caption[3]="r";row1_char[3]="r";
		row1_caption[4]="t";row1_char[4]="t";
		row1_caption[5]="y";row1_char[5]="y";
		row1_caption[6]="u";row1_char[6]="u";
		row1_caption[7]="i";row1_char[7]="i";
		row1_caption[8]="o";row1_char[8]="o";
		row1_caption[9]="p";row1_char[9]="p";
		row1_caption[10]="~";row1_char[10]="~";
		row2_caption[0]="a";row2_char[0]="a";
		row2_caption[1]="s";row2_char[1]="s";
		row2_caption[2]="d";row2_char[2]="d";
		row2_caption[3]="f";row2_char[3]="f";
		row2_caption[4]="g";row2_char[4]="g";
		row2_caption[5]="h";row2_char[5]="h";
		row2_caption[6]="j";row2_char[6]="j";
		row2_caption[7]="k";row2_char[7]="k";
		row2_caption[8]="l";row2_char[8]="l";
		row2_caption[9]="'";row2_char[9]="'";
		row2_caption[10]="{";row2_char[10]="{";
		row3_caption[0]="?";row3_char[0]="?";
		row3_caption[1]="z";row3_char[1]="z";
		row3_caption[2]="x";row3_char[2]="x";
		row3_caption[3]="c";row3_char[3]="c";
		row3_caption[4]="v";row3_char[4]="v";
		row3_caption[5]="b";row3_char[5]="b";
		row3_caption[6]="n";row3_char[6]="n";
		row3_caption[7]="m";row3_char[7]="m";
		row3_caption[8]="\"";row3_char[8]="\"";
		row3_caption[9]=".";row3_char[9]=".";
		row3_caption[10]="}";row3_char[10]="}";
		row4_caption[0]=",";row4_char[0]=",";
		row4_caption[1]=" ";row4_char[1]="\n";
	}

	private void fillEnglishCaps()
	{
		row1_caption[0]="Q";row1_char[0]="Q";
		row1_caption[1]="W";row1_char[1]="W";
		row1_caption[2]="E";row1_char[2]="E";
		row1_caption[3]="R";row1_char[3]="R";
		row1_caption[4]="T";row1_char[4]="T";
		row1_caption[5]="Y";row1_char[5]="Y";
		row1_caption[6]="U";row1_char[6]="U";
		row1_caption[7]="I";row1_char[7]="I";
		row1_caption[8]="O";row1_char[8]="O";
		row1_caption[9]="P";row1_char[9]="P";
		row1_caption[10]="~";row1_char[10]="~";
		row2_caption[0]="A";row2_char[0]="A";
		row2_caption[1]="S";row2_char[1]="S";
		row2_caption[2]="D";row2_char[2]="D";
		row2_caption[3]="F";row2_char[3]="F";
		row2_caption[4]="G";row2_char[4]="G";
		row2_caption[5]="H";row2_char[5]="H";
		row2_caption[6]="J";row2_char[6]="J";
		row2_caption[7]="K";row2_char[7]="K";
		row2_caption[8]="L";row2_char[8]="L";
		row2_caption[9]="'";row2_char[9]="'";
		row2_caption[10]="{";row2_char[10]="{";
		row3_caption[0]="?";row3_char[0]="?";
		row3_caption[1]="Z";row3_char[1]="Z";
		row3_caption[2]="X";row3_char[2]="X";
		row3_caption[3]="C";row3_char[3]="C";
		row3_caption[4]="V";row3_char[4]="V";
		row3_caption[5]="B";row3_char[5]="B";
		row3_caption[6]="N";row3_char[6]="N";
		row3_caption[7]="M";row3_char[7]="M";
		row3_caption[8]="\"";row3_char[8]="\"";
		row3_caption[9]=".";row3_char[9]=".";
		row3_caption[10]="}";row3_char[10]="}";
		row4_caption[0]=",";row4_char[0]=",";
		row4_caption[1]=" ";row4_char[1]="\n";
	}


	private void fillRussianNormal()
	{
		// Cyrillic lowercase layout, which is also the one beforeShow and changeCurrentKeyboard(0)
		// load.
		row1_caption[0]="й";row1_char[0]="й";
		row1_caption[1]="ц";row1_char[1]="ц";
		row1_caption[2]="у";row1_char[2]="у";
		row1_caption[3]="к";row1_char[3]="к";
		row1_caption[4]="е";row1_char[4]="е";
		row1_caption[5]="н";row1_char[5]="н";
		row1_caption[6]="г";row1_char[6]="г";
		row1_caption[7]="ш";row1_char[7]="ш";
		row1_caption[8]="щ";row1_char[8]="щ";
		row1_caption[9]="з";row1_char[9]="з";
		row1_caption[10]="х";row1_char[10]="х";
		
      row2_caption[0]="ф";row2_char[0]="ф";
		
      // With ukrainianmode set, this key and row 3 column 10 get different letters; every other
      // key is the same in both modes.
      if( !ukrainianmode )
		{
			row2_caption[1]="ы";
			row2_char[1]="ы";
		} else {
			row2_caption[1]="i";
			row2_char[1]="i";
		}

		row2_caption[2]="в";row2_char[2]="в";
		row2_caption[3]="а";row2_char[3]="а";
		row2_caption[4]="п";row2_char[4]="п";
		row2_caption[5]="р";row2_char[5]="р";
		row2_caption[6]="о";row2_char[6]="о";
		row2_caption[7]="л";row2_char[7]="л";
		row2_caption[8]="д";row2_char[8]="д";
		row2_caption[9]="ж";row2_char[9]="ж";
		row2_caption[10]="э";row2_char[10]="э";
		row3_caption[0]="я";row3_char[0]="я";
		row3_caption[1]="ч";row3_char[1]="ч";
		row3_caption[2]="с";row3_char[2]="с";
		row3_caption[3]="м";row3_char[3]="м";
		row3_caption[4]="и";row3_char[4]="и";
		row3_caption[5]="т";row3_char[5]="т";
		row3_caption[6]="ь";row3_char[6]="ь";
		row3_caption[7]="б";row3_char[7]="б";
		row3_caption[8]="ю";row3_char[8]="ю";
		row3_caption[9]=".";row3_char[9]=".";
		if( !ukrainianmode )
		{
			row3_caption[10]="ъ";
			row3_char[10]="ъ";
		} else {
			row3_caption[10]="ї";
			row3_char[10]="ї";
		}

		
		row4_caption[0]=",";row4_char[0]=",";
		row4_caption[1]=" ";row4_char[1]="\n";
	}

	private void fillRussianCaps()
	{
		// Uppercase version of fillRussianNormal with the same two ukrainianmode substitutions.
		row1_caption[0]="Й";row1_char[0]="Й";
		row1_caption[1]="Ц";row1_char[1]="Ц";
		row1_caption[2]="У";row1_char[2]="У";
		row1_caption[3]="К";row1_char[3]="К";
		row1_caption[4]="Е";row1_char[4]="Е";
		row1_caption[5]="Н";row1_char[5]="Н";
		row1_caption[6]="Г";row1_char[6]="Г";
		row1_caption[7]="Ш";row1_char[7]="Ш";
		row1_caption[8]="Щ";row1_char[8]="Щ";
		row1_caption[9]="З";row1_char[9]="З";
		row1_caption[10]="Х";row1_char[10]="Х";
		row2_caption[0]="Ф";row2_char[0]="Ф";
		if( !ukrainianmode )
		{
			row2_caption[1]="Ы";
			row2_char[1]="Ы";
		} else {
			row2_caption[1]="I";
			row2_char[1]="I";
		}
		row2_caption[2]="В";row2_char[2]="В";
		row2_caption[3]="А";row2_char[3]="А";
		row2_caption[4]="П";row2_char[4]="П";
		row2_caption[5]="Р";row2_char[5]="Р";
		row2_caption[6]="О";row2_char[6]="О";
		row2_caption[7]="Л";row2_char[7]="Л";
		row2_caption[8]="Д";row2_char[8]="Д";
		row2_caption[9]="Ж";row2_char[9]="Ж";
		row2_caption[10]="Э";row2_char[10]="Э";
		row3_caption[0]="Я";row3_char[0]="Я";
		row3_caption[1]="Ч";row3_char[1]="Ч";
		row3_caption[2]="С";row3_char[2]="С";
		row3_caption[3]="М";row3_char[3]="М";
		row3_caption[4]="И";row3_char[4]="И";
		row3_caption[5]="Т";row3_char[5]="Т";
		row3_caption[6]="Ь";row3_char[6]="Ь";
		row3_caption[7]="Б";row3_char[7]="Б";
		row3_caption[8]="Ю";row3_char[8]="Ю";
		row3_caption[9]=".";row3_char[9]=".";
		if( !ukrainianmode )
		{
			row3_caption[10]="Ъ";
			row3_char[10]="Ъ";
		} else {
			row3_caption[10]="Ї";
			row3_char[10]="Ї";
		}

		
		row4_caption[0]=",";row4_char[0]=",";
		row4_caption[1]=" ";row4_char[1]="\n";
	}

	
	public void init( Display d )
	{
		// Everything else in init depends on this Display, and VibrateThread, send and cancel use
		// it later.
		display = d;
		int i=0;
		try
		{
			// load keyboard button images and smileys
			for( i=0; i<14; i++ )
			{
				// Loads resources /keyboard0.jpg to /keyboard13.jpg. An exception from any load
				// leaves the try block, so the images after it and all smileys stay null; the
				// empty catch hides this.
				kimages[i] = Image.createImage("/keyboard"+Integer.toString(i)+".jpg");
			} 

			for( i=0; i<47; i++ )
			{
				// Indexes 32, 39 and 45 are skipped, and those are exactly the captions
				// fillSmileys2 leaves out.
				if( (i!=39) && (i!=45) && (i!=32) )
					smiles[i] = Image.createImage("/msmiles/"+Integer.toString(i)+".png");
			} 

		} catch( Exception e ) { ; }

		// Blanks all 200 line slots so paintText never draws a null string before makeLines first
		// runs.
		for(int i1=0; i1<200; i1++)
		{
			lines[i1]="";
			lines_start[i1]=0;
		}

		beforeShow();
      
	}

	
	// Обновить ориентацию и размеры
	public void setOrientation()
	{
    
		// Recomputes the geometry and repaints. The key width uses integer division: canvasWidth
		// 240 gives keyWidth 21, which is below 25, so keyHeight is 42 and the offset is
		// (240-231)/2 = 4. canvasWidth 400 gives 36, 36 and 2.
		orientation = Options.getVertical()?1:0;
	    
    
		if( orientation==0 )
		{
			canvasWidth = getHeight();
			canvasHeight = getWidth();
            
		} else {
			canvasWidth = getWidth();
			canvasHeight = getHeight();
		}
	    
		keyWidth = canvasWidth/11; // округлить
		if( keyWidth<25 )
			keyHeight = 2*keyWidth;
		else
			keyHeight = keyWidth;
	    
		keyboardoffset=(canvasWidth-keyWidth*11)/2;
	    
		repaint();
  
	}
	

	// reset state before showing
	public void beforeShow()
	{
		// правильные стандартные установки

		// present keyboard key position
		currentCol = 0; currentRow = 0;
		// Clearing the caption and selection means no popup or highlight survives from an earlier
		// showing.
		currentCaption="";

		// colors
		backColor = 0x00DEDEDE;
		foreColor = 0x00000000;
		cursorColor = 0x00484848;

		// proportional medium text
		drawFont = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);

		
		// fullscreen mode
		setFullScreenMode(true);
	
		// Both modes are switched off here; no other shown code sets them back on.
		vibratemode = false;
		ukrainianmode = false;

		// starting properties for character keyset, начальная раскладка
		fillRussianNormal();

		// orientation settings
		orientation = Options.getVertical()?1:0;
		// Full-screen mode is set before getWidth and getHeight are read, so the sizes include the
		// area it frees. The geometry below matches setOrientation but does not repaint.
		if( orientation==0 )
		{
			canvasWidth = getHeight();
			canvasHeight = getWidth();
		} else {
			canvasWidth = getWidth();
			canvasHeight = getHeight();
		}

		// medium keys
		keyWidth = canvasWidth/11; // округлить
		if( keyWidth<25 )
			keyHeight = 2*keyWidth;
		else
			keyHeight = keyWidth;

		keyboardoffset=(canvasWidth-keyWidth*11)/2;
	}


	/**
	 * Set to 1 while a send is in progress and back to 0 after success, failure or cancel.
	 */
	public int clickedOK = 0;

	// text to display
	
	public void setText(String text1)
	{
		
		// With the cursor temporarily at the end of the new text, makeLines takes its end-of-text
		// branch. After that the cursor is moved to the start of the text by hand.
		if( text1!=null )
		{
			try
			{
				text=text1;
				
				cursor = text1.length(); makeLines();
				cursor=0; 
				cursor_line=0; 
				cursor_pos=0;
			}
			catch(Exception e)
			{
				// An exception here is only printed, so text may already hold the new value.
				e.printStackTrace();
			}
		} else {
			text="";

			for( int i=0; i<200; i++ )
			{
				lines[i]="";
				lines_start[i]=0;
			}
			cursor=0; 
			cursor_line=0; 
			cursor_pos=0;
		}
	}


	// ----------
	// generic drawing procedure
	// draw String and others

	private void drawString( Graphics g, String s, int x, int y, int anchor )
	{
		// These helpers measure with drawFont, not with the Graphics font, which is why
		// paintCaptions uses g.getFont while the large font is active.
		g.drawString( s, x, y, anchor );
	}
	private int stringWidth( String s )
	{
		return drawFont.stringWidth( s );
	}
	private int stringHeight()
	{
		return drawFont.getHeight();
	}

	// draw captions and static images
	private void paintCaptions(Graphics g)
	{
		// grey color
		g.setColor(230,230,230);

		try
		{
			// Offset for the space label relative to a 36 px key. keyHeight 36 gives 0, so the
			// label sits at canvasHeight-27; keyHeight 42 gives -3.
			int t=(36-keyHeight)/2;
			
			// Column 0 shows the lowercase Cyrillic pair only while curkeyboard is 0, and the
			// uppercase pair otherwise. Column 1 shows uppercase Latin only while curkeyboard is
			// 2.
			if( curkeyboard==0 )
			drawString(g,"аб",keyboardoffset+(keyWidth-g.getFont().stringWidth("аб"))/2,
					canvasHeight-keyHeight/2-g.getFont().getHeight()/2,0);
			else
			drawString(g,"АБ",keyboardoffset+(keyWidth-g.getFont().stringWidth("АБ"))/2,
					canvasHeight-keyHeight/2-g.getFont().getHeight()/2,0);

			if( curkeyboard==2 )
			drawString(g,"AB",keyboardoffset+keyWidth+(keyWidth-g.getFont().stringWidth("AB"))/2,
					canvasHeight-keyHeight/2-g.getFont().getHeight()/2,0);
			else
			drawString(g,"ab",keyboardoffset+keyWidth+(keyWidth-g.getFont().stringWidth("ab"))/2,
					canvasHeight-keyHeight/2-g.getFont().getHeight()/2,0);
			
			drawString(g,"12",keyboardoffset+keyWidth*2+(keyWidth-g.getFont().stringWidth("12"))/2,
					canvasHeight-keyHeight/2-g.getFont().getHeight()/2,0);

			// Uses smiles[0] as the icon of the smiley-layout key. If it is null this throws, and
			// the catch below skips everything left in the block, including the side labels and
			// the counter.
			g.drawImage(smiles[0],keyboardoffset+keyWidth*3+(keyWidth-smiles[0].getWidth())/2,
					canvasHeight-keyHeight/2-smiles[0].getHeight()/2,0);

			// The numbers layout (4) shows no arrow, because there row4_caption[1] is "=" and the
			// loop below draws it as text.
			if( curkeyboard!=4 )
				drawReturn(g,keyboardoffset+keyWidth*10,canvasHeight-keyHeight);

			// The space label is centred at 6.5 key widths, since keyWidth*7 minus keyWidth/2
			// minus half the text width puts its midpoint there. That is the middle of the space
			// bar, which covers columns 4 to 8.
			if( !ukrainianmode )
				drawString(g,cStr("Пробел"),keyWidth*7+keyboardoffset-(keyWidth+stringWidth("Пробел"))/2,canvasHeight-27+t,0);
			else
				drawString(g,cStr("Пробiл"),keyWidth*7+keyboardoffset-(keyWidth+stringWidth("Пробiл"))/2,canvasHeight-27+t,0);

			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
											Font.STYLE_PLAIN,
											Font.SIZE_LARGE));
			// These boxes match the fixed side buttons in paintBigBorders: cancel is 36×32 at
			// (2,2), OK is 36×56 at (2,36), and backspace is 36×90 at the right edge.
			drawString(g,"x",2+(36-g.getFont().stringWidth("x"))/2,2+(32-g.getFont().getHeight())/2,0);
			drawString(g,"OK",2+(36-g.getFont().stringWidth("OK"))/2,36+(56-g.getFont().getHeight())/2,0);
			drawString(g,"←",canvasWidth-38+(36-g.getFont().stringWidth("←"))/2,20+(90-g.getFont().getHeight())/2,0);

			// The counter shows one more than the text length when Options.getReport is set,
			// because sending then prepends "!".
			int le=text.length();
			if( Options.getReport() )le++;
			drawString(g,Integer.toString(le),canvasWidth-38+(36-g.getFont().stringWidth(Integer.toString(le)))/2,6,0);
			
			// Switches back to drawFont, because stringWidth in the loops below measures with it.
			g.setFont(drawFont);
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	    
		int i;

		for( i=0; i<2; i++ )
		{
			drawString( g, row4_caption[i], keyboardoffset+(i+9)*keyWidth +
					keyWidth/2-stringWidth(row4_caption[i])/2,
					canvasHeight-keyHeight/2-stringHeight()/2, 0);
 		}

		for( i=0; i<11; i++ )
		{
			drawString( g, row3_caption[i], keyboardoffset+i*keyWidth +
					keyWidth/2-stringWidth(row3_caption[i])/2,
					canvasHeight-keyHeight*2+keyHeight/2-stringHeight()/2, 0);

			// For smiley layouts the row 2 image is tried first. If it fails, the row 1 draw is
			// skipped by the short-circuit and both alternatives are written as text. If only row
			// 1 fails, the row 2 image stays and its alternative is written over it.
			if( (curkeyboard==6) || (curkeyboard==5) )
			{
				if( !drawSmile(g,row2_caption[i],keyboardoffset+i*keyWidth,canvasHeight-keyHeight*3) ||
					 !drawSmile(g,row1_caption[i],keyboardoffset+i*keyWidth,canvasHeight-keyHeight*4) )
				{
					drawString( g, row2_alternative[i], keyboardoffset+i*keyWidth +
							keyWidth/2-stringWidth(row2_caption[i])/2,
							canvasHeight-keyHeight*3+keyHeight/2-stringHeight()/2, 0);
					drawString( g, row1_alternative[i], keyboardoffset+i*keyWidth +
							keyWidth/2-stringWidth(row1_caption[i])/2,
							canvasHeight-keyHeight*4+keyHeight/2-stringHeight()/2, 0);
				}
			} else {
				drawString( g, row2_caption[i], keyboardoffset+i*keyWidth +
						keyWidth/2-stringWidth(row2_caption[i])/2,
						canvasHeight-keyHeight*3+keyHeight/2-stringHeight()/2, 0);
				drawString( g, row1_caption[i], keyboardoffset+i*keyWidth +
						keyWidth/2-stringWidth(row1_caption[i])/2,
						canvasHeight-keyHeight*4+keyHeight/2-stringHeight()/2, 0);
			}
	    }
	}

	// draw the text lines and the cursor
	private void paintText(Graphics g)
	{
		// background of text area
		g.setColor( backColor );
		// Clears the whole canvas. The keyboard is painted over the lower part afterwards, which
		// hides any lines that run below the text area.
		g.fillRect( 0, 0, canvasWidth, canvasHeight );

		g.setColor( foreColor );
      // Lines start 4 px from the top, shifted up by texttop, and at x 42, just right of the left
      // side buttons that end at 38.
      int y = 4-texttop;
		
      for( int i=0; i<lines_count; i++ )
		{
			g.drawString( lines[i], 42, y, 0 );
			y+=drawFont.getHeight();
		}
		
		// The cursor is a one-font-high vertical line at pixel offset cursor_pos on line
		// cursor_line, scrolled by the same texttop as the text.
		int cx=42+cursor_pos,cy=4+cursor_line*drawFont.getHeight()-texttop;
		
		g.setColor(50,50,50);
		g.drawLine(cx,cy,cx,cy+drawFont.getHeight());
	}


	
	// draw key buttons with images and selection
	private void paintBigBorders(Graphics g)
	{
		int arcs = 9;

		// keyboard background
		g.setColor( backColor );
		// Fills the keyboard area with 5 px to spare, plus a 5 px strip at the top. Together these
		// cover the text lines scrolled out of the text area.
		g.fillRect( 0, canvasHeight-4*keyHeight-5, canvasWidth, 4*keyHeight + 5 );
		g.fillRect( 0, 0, canvasWidth, 5 );

		// button background
		g.setColor(100,100,100);
		
		int i;

		// Bottom-row columns 0–3 are single keys, each drawn selected when currentRow is 4 and
		// currentCol matches.
		for( i=0; i<4; i++ )
		{
			if( currentRow==4 && currentCol==i )
			{
				draw3DButton(g,keyboardoffset+i*keyWidth+1,canvasHeight-keyHeight+1,
						keyboardoffset+i*keyWidth+1+keyWidth-2,canvasHeight-keyHeight+1+keyHeight-2,1);
			} else {
				draw3DButton(g,keyboardoffset+i*keyWidth+1,canvasHeight-keyHeight+1,
						keyboardoffset+i*keyWidth+1+keyWidth-2,canvasHeight-keyHeight+1+keyHeight-2);
			}
			
					 g.drawRoundRect(keyboardoffset+i*keyWidth+1,canvasHeight-keyHeight+1,
													 keyWidth-2,keyHeight-2,arcs,arcs);
		}

		// Any currentCol from 4 to 8 highlights the whole space bar, which is five keys wide.
		if( currentRow==4 && currentCol>3 && currentCol<9 )
		{
			draw3DButton(g,keyWidth*4+keyboardoffset+1,canvasHeight-keyHeight+1,
					keyWidth*4+keyboardoffset+1+keyWidth*5-2,canvasHeight-keyHeight+1+keyHeight-2,1);
		} else {
			draw3DButton(g,keyWidth*4+keyboardoffset+1,canvasHeight-keyHeight+1,
					keyWidth*4+keyboardoffset+1+keyWidth*5-2,canvasHeight-keyHeight+1+keyHeight-2);
		}
		g.drawRoundRect(keyWidth*4+keyboardoffset+1,canvasHeight-keyHeight+1,keyWidth*5-2,keyHeight-2,arcs,arcs);
		if( currentRow==4 && currentCol==9 )
		{
			draw3DButton(g,keyboardoffset+9*keyWidth+1,canvasHeight-keyHeight+1,
					keyboardoffset+9*keyWidth+1+keyWidth-2,canvasHeight-keyHeight+1+keyHeight-2,1);
		} else {
			draw3DButton(g,keyboardoffset+9*keyWidth+1,canvasHeight-keyHeight+1,
					keyboardoffset+9*keyWidth+1+keyWidth-2,canvasHeight-keyHeight+1+keyHeight-2);
		}
		g.drawRoundRect(keyboardoffset+9*keyWidth+1,canvasHeight-keyHeight+1,keyWidth-2,keyHeight-2,arcs,arcs);

		if( currentRow==4 && currentCol==10 )
		{
			draw3DButton(g,keyboardoffset+10*keyWidth+1,canvasHeight-keyHeight+1,
					keyboardoffset+10*keyWidth+1+keyWidth-2,canvasHeight-keyHeight+1+keyHeight-2,1);
		} else {
			draw3DButton(g,keyboardoffset+10*keyWidth+1,canvasHeight-keyHeight+1,
					keyboardoffset+10*keyWidth+1+keyWidth-2,canvasHeight-keyHeight+1+keyHeight-2);
		}
				  g.drawRoundRect(keyboardoffset+10*keyWidth+1,canvasHeight-keyHeight+1,keyWidth-2,keyHeight-2,arcs,arcs);

	    
		// Rows are laid out from the bottom up: row 3 at canvasHeight-2*keyHeight, row 2 at
		// -3*keyHeight and row 1 at -4*keyHeight.
		for( i=0; i<11; i++ )
		{
			// third row
			if( currentRow==3 && currentCol==i )
			{
				draw3DButton(g,keyboardoffset+i*keyWidth+1,canvasHeight-keyHeight*2+1,
					keyboardoffset+i*keyWidth+1+keyWidth-2,canvasHeight-keyHeight*2+1+keyHeight-2,1);
			} else {
					draw3DButton(g,keyboardoffset+i*keyWidth+1,canvasHeight-keyHeight*2+1,
					keyboardoffset+i*keyWidth+1+keyWidth-2,canvasHeight-keyHeight*2+1+keyHeight-2);
			}
		  	g.drawRoundRect(keyboardoffset+i*keyWidth+1,canvasHeight-keyHeight*2+1,keyWidth-2,keyHeight-2,arcs,arcs);

			// second and first rows
			if( true )
			{
				if( currentRow==2 && currentCol==i )
				{
				draw3DButton(g,keyboardoffset+i*keyWidth+1,canvasHeight-keyHeight*3+1,
					keyboardoffset+i*keyWidth+1+keyWidth-2,canvasHeight-keyHeight*3+1+keyHeight-2,1);
				} else {
					draw3DButton(g,keyboardoffset+i*keyWidth+1,canvasHeight-keyHeight*3+1,
					keyboardoffset+i*keyWidth+1+keyWidth-2,canvasHeight-keyHeight*3+1+keyHeight-2);
				}
				g.drawRoundRect(keyboardoffset+i*keyWidth+1,canvasHeight-keyHeight*3+1,keyWidth-2,keyHeight-2,arcs,arcs);
				if( currentRow==1 && currentCol==i )
				{
				draw3DButton(g,keyboardoffset+i*keyWidth+1,canvasHeight-keyHeight*4+1,
					keyboardoffset+i*keyWidth+1+keyWidth-2,canvasHeight-keyHeight*4+1+keyHeight-2,1);
				} else {
					draw3DButton(g,keyboardoffset+i*keyWidth+1,canvasHeight-keyHeight*4+1,
					keyboardoffset+i*keyWidth+1+keyWidth-2,canvasHeight-keyHeight*4+1+keyHeight-2);
				}
				g.drawRoundRect(keyboardoffset+i*keyWidth+1,canvasHeight-keyHeight*4+1,keyWidth-2,keyHeight-2,arcs,arcs);
			}
	    }

		// The row 5 side buttons have fixed pixel sizes that don't scale with keyWidth: column 1
		// at the top left, column 2 under it, and column 3 on the right.
		if( currentRow==5 && currentCol==1 )
		{
			draw3DButton(g,2,2,38,34,1);
		} else {
			draw3DButton(g,2,2,38,34);
		}
		g.drawRoundRect(2,2,36,32,arcs,arcs);
		if( currentRow==5 && currentCol==2 )
		{
			draw3DButton(g,2,36,38,92,1);
		} else {
			draw3DButton(g,2,36,38,92);
		}
		g.drawRoundRect(2,36,36,56,arcs,arcs);
		if( currentRow==5 && currentCol==3 )
		{
			draw3DButton(g,canvasWidth-38,2,canvasWidth-38+36,92,1);
		} else {
			draw3DButton(g,canvasWidth-38,2,canvasWidth-38+36,92);
		}
		g.drawRoundRect(canvasWidth-38,2,36,90,arcs,arcs);

		// Frames the text area from x 40 to canvasWidth-40 and from y 4 down to 4 px above the
		// keyboard.
		g.drawRect(40,4,canvasWidth-36-36-8,canvasHeight-keyHeight*4-8);

		// text font color
		g.setColor(220,220,220);

	}

	// draw plain key borders with touch highlight
	private void paintBorders(Graphics g)
	{
		// background
		g.setColor( backColor );
		// Flat variant of the key frame. It outlines every key and fills the key under the pointer
		// with cursorColor while xy_down is 1.
		g.fillRect(0,canvasHeight-4*keyHeight-5,canvasWidth,4*keyHeight+5);
		g.fillRect(0,0,canvasWidth,5);

		// button background
		g.setColor(100,100,100);

		// touchscreen changes
		int row = xy_key/16, col = xy_key % 16;
		
		// first 4 buttons in bottom string
		for( int i=0; i<4; i++ )
		{
			g.drawRect(keyboardoffset+i*keyWidth,canvasHeight-keyHeight,keyWidth,keyHeight);
		}

		g.drawRect(keyWidth*4+keyboardoffset,canvasHeight-keyHeight,keyWidth*5,keyHeight);
		g.drawRect(keyboardoffset+9*keyWidth,canvasHeight-keyHeight,keyWidth,keyHeight);
		g.drawRect(keyboardoffset+10*keyWidth,canvasHeight-keyHeight,keyWidth,keyHeight);

		if( xy_down==1 && row==4 ) // bottom string
		{
			g.setColor(cursorColor);
			if( col == 0 )g.fillRect(keyboardoffset+1,canvasHeight-keyHeight+1,keyWidth-1,keyHeight-1);
			if( col == 1 )g.fillRect(keyboardoffset+1+keyWidth,canvasHeight-keyHeight+1,keyWidth-1,keyHeight-1);
			if( col == 2 )g.fillRect(keyboardoffset+1+keyWidth*2,canvasHeight-keyHeight+1,keyWidth-1,keyHeight-1);
			if( col == 3 )g.fillRect(keyboardoffset+1+keyWidth*3,canvasHeight-keyHeight+1,keyWidth-1,keyHeight-1);
			// Any column from 4 to 8 fills the whole space bar.
			if( col>3 && col<9 )g.fillRect(keyboardoffset+1+keyWidth*4,canvasHeight-keyHeight+1,keyWidth*5-1,keyHeight-1);
			if( col == 9 )g.fillRect(keyboardoffset+1+keyWidth*9,canvasHeight-keyHeight+1,keyWidth-1,keyHeight-1);
			if( col == 10 )g.fillRect(keyboardoffset+1+keyWidth*10,canvasHeight-keyHeight+1,keyWidth-1,keyHeight-1);
			g.setColor(100,100,100);
		}
	    

		// letter rows
		for( int i=0; i<11; i++ )
		{
			g.drawRect(keyboardoffset+i*keyWidth,canvasHeight-keyHeight*2,keyWidth,keyHeight); // "3" row
			g.drawRect(keyboardoffset+i*keyWidth,canvasHeight-keyHeight*3,keyWidth,keyHeight); // "2" row
			g.drawRect(keyboardoffset+i*keyWidth,canvasHeight-keyHeight*4,keyWidth,keyHeight); // "1" row
		}

		// letter rows
		if( xy_down==1 && row<4 && col<11 && row>0 )
		{
			g.setColor(cursorColor);
			// Row r's top edge is canvasHeight-keyHeight*(5-r); for row 1 that is four key heights
			// up.
			g.fillRect(keyboardoffset+1+col*keyWidth,canvasHeight-keyHeight*(5-row)+1,keyWidth-1,keyHeight-1);
			g.setColor(100,100,100);
		}

		g.drawRect(2,2,36,32);
		g.drawRect(2,36,36,56);
		g.drawRect(canvasWidth-38,2,36,90);

		// special keys
		if( xy_down==1 && row==5 )
		{
			g.setColor(cursorColor);
			if( col==1 )
				g.fillRect(3,3,35,31);
			if( col==2 )
				g.fillRect(3,37,35,55);
			if( col==3 )
				g.fillRect(363,3,35,89);
			g.setColor(100,100,100);
		}

		// touchscreen text
		g.drawRect(40,4,canvasWidth-36-36-8,canvasHeight-keyHeight*4-8);
		g.setColor(220,220,220);
	}

	

	/*!
	 * paint canvas with trying to use orientation
	 * @param g graphics processor
	 */
	public void paint( Graphics g )
	{
		// reserving canvas Image by setting height-width's
		if( (canvasImage == null) || 
				(canvasImage.getHeight()!=canvasHeight) || (canvasImage.getWidth()!=canvasWidth) )
			canvasImage = Image.createImage( canvasWidth, canvasHeight );

		// draw important things
		Graphics g1 = canvasImage.getGraphics();

		// font for drawing
		g1.setFont( drawFont );
 

		
		// The order matters. Text goes first so the keyboard fill can cover overflowing lines,
		// captions come after the key backgrounds so they sit on top, and the popup comes last so
		// it overlaps the keys.
		paintText(g1);				// paint text first

		paintBigBorders(g1);			// give borders
		paintCaptions(g1);			// and draw buttons
		
		// The popup appears only while the pointer is held and the caption came from a key in rows
		// 1–3.
		if( currentCaption!="" && xy_down==1 ) // draw keypress popup
		{
			drawPopup(g1);
		}


		// draw offscreen image, rotated in landscape mode
		if( orientation==0 )
		{
			// TRANS_ROT90 turns the portrait-laid-out image sideways for landscape.
			// The touch handlers undo the rotation to match.
			g.drawRegion(canvasImage,0,0,canvasWidth,canvasHeight,Sprite.TRANS_ROT90,0,0,Graphics.TOP|Graphics.LEFT);
		} else {
			// In portrait the buffer is copied unrotated at the origin.
			g.drawRegion(canvasImage,0,0,canvasWidth,canvasHeight,Sprite.TRANS_NONE,0,0,Graphics.TOP|Graphics.LEFT);
		}

		
	}

	/*!
	 * Map soft keys to the OK and cancel buttons
	 * @param keyCode code of key pressed
	 */
	protected void keyPressed( int keyCode )
	{

		// Soft keys reuse the touch path: 82 is 5*16+2, the send button, and 81 is 5*16+1, the
		// cancel button.
		if( (keyCode == -10) )	{ pointerClicked(82); } // OK
		if( (keyCode == -7) )	{ pointerClicked(81); } // cancel

	}
    
    
	protected void keyReleased( int keyCode )
	{
	}

	protected void keyRepeated( int keyCode )
	{
	}
	
	// to cursor view and change texttop if needed
	private void toCursorView()
	{
		// cy is the on-screen top of the cursor line. If its bottom falls below the text area,
		// texttop is set so the line ends at the area's bottom edge; with font height 20,
		// keyHeight 36 and canvasHeight 240 the area is 88 px high, so cursor_line 5 gives 120-88
		// = 32. If the line is above the top, it is scrolled to the top.
		int cy=4+cursor_line*drawFont.getHeight()-texttop;
		if( cy+drawFont.getHeight()>canvasHeight-keyHeight*4-4 )
		{
			texttop = ((cursor_line+1)*drawFont.getHeight()) - 
				         (canvasHeight-keyHeight*4-8);
		}
		if( cy<4 )
			texttop = cursor_line*drawFont.getHeight();
	
	}

	// do real backspace on cursor coodinates
	public void doBackSpace()
	{                  
		String left="", right="";

		// Nothing can be deleted before the start of the text.
		if( cursor==0 )return;

		// The character at cursor-1 is removed. For "abc" with cursor 2, left is "a" and right is
		// "c", giving "ac" with cursor 1. When the cursor is 1 and the text is exactly one
		// character, no branch matches, so both halves stay empty and the text becomes empty.
		if( cursor>1 && cursor<text.length() )
		{
			left=text.substring(0,cursor-1);
			right=text.substring(cursor);
		}

		if( cursor==1 && cursor<text.length() && text.length()>1 )
		{
			right=text.substring(1);
		}

		if( cursor!=1 && cursor==text.length() )
			left=text.substring(0,text.length()-1);

		// reconstruct real text
		text = left + right;
		// real cursor position
		if( cursor>0 )cursor--;
		// call layout creation
		tocursor = 1;
		// Rebuilds the wrapping and the cursor coordinates from the new cursor, then scrolls so
		// the cursor is visible.
		makeLines();
		// to cursor view
		tocursor = 1; toCursorView();

		
	}

	// delete lastAdded from cursor position
	private void restore()
	{                  
		// Deletes as many characters before the cursor as lastAdded has, which assumes the cursor
		// still sits right after that insertion. For example ":-)" takes three backspaces.
		for( int i=0; i<lastAdded.length(); i++ )
			doBackSpace();
		
		lastAdded="";
	}

	private void addString(String s)
	{
		String left="", right="";

		// Splits the text at the cursor. The two end cases give the same halves as the general
		// substring branch.
		if( cursor==0 )
		{
			right=text;
		}
		else if( cursor==text.length() )
		{
			left=text;
		}
		else
		{
			left=text.substring(0,cursor);
			right=text.substring(cursor);
		}

		// Remembered so restore can undo this insertion when a drag moves to another key.
		lastAdded=s;

		// real text
		text = left + s + right;
		// real cursor position
		cursor += s.length();
		// call layout creation
		makeLines();
		// to cursor view
		tocursor = 1; toCursorView();
	}

	/*!
	 * make lines[] and lines_count for text and other parameters
	 * with changes in cursor positioning
	 */
	public void makeLines()
	{
		// text characters parse
	    
		char c;
		String temp="";
		int i,count=0;
		
		// Clamps a cursor past the end, as setText can leave it, so the loop and the end branch
		// agree.
		if( cursor>text.length() )cursor=text.length();

		// Builds each display line in temp. When the scan reaches the cursor index, the current
		// line number and the pixel width of temp so far become cursor_line and cursor_pos.
		for( i=0; i<text.length(); i++ )
		{
			c = text.charAt(i);

			// cursor is before this character
			if( cursor==i )
			{
				cursor_line=count;
				cursor_pos=drawFont.stringWidth(temp);
			}

			if( c=='\n' )
			{
				// The newline itself is not stored in any line, and the next line starts at i+1.
				lines[count]=temp;
				temp="";
				count++;
				// At 200 lines the scan stops, and any later text is not laid out.
				if( count==200 )
					break;
				// next line starts after the line break
				lines_start[count]=i+1;
			} else
				if( drawFont.stringWidth(temp+c)>canvasWidth-36-36-8-4 )
				{
					// Wrapping is per character. The line breaks when adding c would pass
					// canvasWidth-84 px (316 for canvasWidth 400), c starts the next line, and
					// that line starts at index i.
					lines[count]=temp;
					temp=c+"";
					count++;
					if( count==200 )
						break;
	            
					lines_start[count]=i;
				}
				else {
					temp=temp+c;
				}
		}

		// Flushes the last line when it doesn't end with a newline.
		if( temp.length()>0 )
		{
			lines[count]=temp;
			temp="";
			count++;
		}

		// Blanks the slot after the last line so nothing left over from a longer text remains
		// there.
		if( count<200 )	lines[count]="";

		// last line cursor positioning
		if( cursor==text.length() )
		{
			// A cursor at the very end isn't caught by the loop. When the text is empty or ends
			// with a newline, the cursor goes to column 0 of line count; otherwise it goes to the
			// end of the last line. For empty text the ternary never reads lines[-1].
			char ch='\n';
			if( text.length()>0 )ch=text.charAt(text.length()-1);
			cursor_line=count-(ch=='\n'?0:1); 
			cursor_pos=ch=='\n'?0:drawFont.stringWidth(lines[count-1]);
		}

		lines_count=count;
	}
    
	// click and point the position
	private void clickTextArea(int x,int y)
	{
		try
		{
			// x and y are relative to the text area, and y already includes texttop. The row is
			// clamped to the last line, but with no lines it becomes -1, so lines[-1] throws and
			// the catch leaves the cursor unchanged.
			int row =  y/drawFont.getHeight(), col = -1;

			if( row>=lines_count )row=lines_count-1;

			int width=0;
			col = 0;
			int t=0;

			// Adds up character widths and stops at the first character whose midpoint is right of
			// x. With 10 px characters, x 14 passes the first one (14 is not less than 5) but
			// stops at the second (14 is less than 15), giving column 1 and cursor_pos 10.
			for( int i = 0; i < lines[row].length(); i++ )
			{
				t=drawFont.charWidth(lines[row].charAt(i));

				if( x < width + t/2 )
				{
					break;
				}


				width += t;
				col++;
			}

			if( col == -1 ) col = lines[row].length();
			
			cursor_line = row;
			cursor_pos = width;
			// lines_start holds the text offset where each display line starts, so adding the column
			// gives the absolute cursor position in text.
			cursor = lines_start[row] + col;
			
			repaint();
		} catch( Exception e ) { ; }

	}

	private void pointerClicked( int key )
	{

		// The code is row*16+col from getTrueButton, and 0 means no key. Columns above 10 are
		// ignored.
		if( key<=0 ) return;

		int row = key/16;
		int col = key % 16;

		if( col>10 )return;

		// alfavit pressed
		if( row == 1 )
		{
			vibro();

			addString(row1_char[col]);
		}

		if( row == 2 )
		{
			vibro();

			addString(row2_char[col]);
		}

		if( row == 3 )
		{
			vibro();

			addString(row3_char[col]);
		}

		// mode switcher pressed
		if( row == 4 )
		{
			vibro();

			// Column 0 toggles between layouts 0 and 1, column 1 between 2 and 3 (coming from any
			// other layout it goes to 2), column 2 selects numbers, and column 3 toggles between 5
			// and 6. Every bottom-row key refills the current layout, even the space bar.
			if( col == 0 )curkeyboard = curkeyboard==0?1:0;
			if( col == 1 )curkeyboard = curkeyboard==2?3:2;
			if( col == 2 )curkeyboard = 4;
			if( col == 3 )curkeyboard = curkeyboard==5?6:5;

			lastcurkeyboard = curkeyboard;
			changeCurrentKeyboard(curkeyboard);

			// Columns 4–8 all belong to the space bar. Columns 9 and 10 insert the current
			// layout's row 4 characters, for example a comma and a newline in the letter layouts.
			if( col>3 && col<9 ) addString(" ");
			if( col==9 ) addString(row4_char[0]);
			if( col==10 ) addString(row4_char[1]);
		}


		// button switcher pressed
		if( row == 5 )
		{
			vibro();

			// The send button opens an SMS connection to phone and sends the text, prefixed with
			// "!" when the report option is on. On any exception it closes the connection, clears
			// clickedOK and returns, leaving the text and the screen unchanged.
			if( col == 2 )
			{
				// save data

                clickedOK=1;

				// send as SMS
				MessageConnection conn = null;
				try
				{
					conn = (MessageConnection) Connector.open("sms://"+phone);
					// create the message to send
	                TextMessage mess = (TextMessage) conn.newMessage("text");
	                String m = text;
	                if( Options.getReport() )m = "!" + m;
	                mess.setPayloadText(m);
	                // and send it...
	                conn.send(mess);
					conn.close();
					mess=null; conn=null;

				} 
				catch (Exception e)
				{
					// The text stays in the editor, so that it can be sent again.
					try { if( conn!=null ) conn.close(); } catch (Exception e2) { ; }
					clickedOK=0;
					return;
				}

				// Runs only after a successful send. It returns to owner and resets the text,
				// cursor, touch state and layout back to layout 0.
				display.setCurrent(owner);

				// clean up
				text="";
				lines_count=0;
				lines[0]="";
				lines[1]="";
			
				cursor=0; 
				cursor_line=0; 
				cursor_pos=0;
				clickedOK=0;
				xy_down = 0;
				xy_moved = 0;
				curkeyboard = 0;
				lastcurkeyboard = -1;
				currentRow = 0;
				currentCol = 0;
				changeCurrentKeyboard(curkeyboard);
				System.gc();

			}
			if( col == 1 )
			{
				// Cancel resets the same state as a successful send without sending anything, then
				// returns to owner.
				text="";
				lines_count=0;
				lines[0]="";
				lines[1]="";
				cursor=0; 
				cursor_line=0; 
				cursor_pos=0;
				clickedOK=0;
				xy_down = 0;
				xy_moved = 0;
				currentRow = 0;
				currentCol = 0;
				curkeyboard = 0;
				lastcurkeyboard = -1;
				changeCurrentKeyboard(curkeyboard);
				display.setCurrent(owner);
			}
			if( col == 3 )
			{
				// Backspace stores its code 83 (5*16+3) in lastKey, which makes pointerPressed
				// start AutoBackSpaceTask to repeat it while the pointer is held.
				doBackSpace();
                
				// remember key for repeated backspace
				lastKey = key;
			}
		}

		
			// The popup caption comes from rows 1–3 only; any other key clears it, which
			// suppresses the popup.
			switch( row )
			{
				case 1: currentCaption = row1_caption[col]; break;
				case 2: currentCaption = row2_caption[col]; break;
				case 3: currentCaption = row3_caption[col]; break;
				default: currentCaption = ""; break;
			}
			// Becomes 0,0 for codes whose column is over 10 only because the method returns
			// earlier; for every accepted code it records the pressed key.
			currentRow = row; currentCol = col;

			// smileKey 1 tells drawPopup that the caption is a smile index to parse, not text to
			// draw.
			if( (row == 2 || row ==1) && (curkeyboard==5 || curkeyboard==6) )
				smileKey = 1;
			else
				smileKey = 0;
	}

	// perform vibration
	private void vibro()
	{
		try {
			// Each vibration runs on its own new thread and only while vibratemode is set;
			// exceptions are ignored.
			if( vibratemode )
			{
				new VibrateThread(this).start();
			}
		} catch( Exception e ) { ; }

	}
    
	// change current keyset
	private void changeCurrentKeyboard(int layout)
	{
		// A value outside 0–6 leaves the row arrays unchanged, but the canvas is still repainted.
		switch(layout)
		{
			case 0: fillRussianNormal(); break;
			case 1: fillRussianCaps(); break;
			case 2: fillEnglishNormal(); break;
			case 3: fillEnglishCaps(); break;
			case 4: fillNumbers(); break;
			case 5: fillSmileys(); break;
			case 6: fillSmileys2(); break;
		}

		
		
		repaint();
	}

	// find the button under the point, returns row*16+col
	private int getTrueButton(int x, int y)
	{
		int row = 0, col = 0;

		// Inside the keyboard band the row tests overlap on boundary pixels and later tests win.
		// So y exactly canvasHeight-keyHeight becomes row 3, and each boundary pixel belongs to
		// the upper row. Row 0 only occurs for points outside the horizontal margins or above the
		// band.
		if( (y>=canvasHeight-keyHeight*4) && (x>keyboardoffset) && (x<canvasWidth-keyboardoffset) )
		{
			if( y>=canvasHeight-keyHeight) row=4;
			if( y>=canvasHeight-keyHeight*2 && y<=canvasHeight-keyHeight) row=3;
			if( y>=canvasHeight-keyHeight*3 && y<=canvasHeight-keyHeight*2) row=2;
			if( y>=canvasHeight-keyHeight*4 && y<=canvasHeight-keyHeight*3) row=1;

			// The column is counted from the first key, keyboardoffset in from the left edge.
			col=(x-keyboardoffset)/keyWidth;
		} else {
			// Outside the keyboard only the three side buttons count: x<36, y<36 is cancel; x<36
			// with 38<y<94 is OK; x>canvasWidth-38, y<90 is backspace. Any other point keeps code
			// 0.
			if( x<36 && y<36 )
			{
				row=5;col=1;
			}
			if( x<36 && y>38 && y<94 )
			{
				row=5;col=2;
			}
			if( x>canvasWidth-38 && y<90 )
			{
				row=5;col=3;
			}
		}

		// Sixteen codes per row leave room for columns up to 15. Row 4 column 5 gives 69, and
		// 81–83 are the side buttons.
		return row*16+col;
	}

	/*!
	 * Scroll the text or move across the keys while dragging
	 * @param x x coordinate
	 * @param y y coordinate
	 */
	protected void pointerDragged( int x, int y )
	{
		// in landscape mode x becomes y
		if ( orientation==0 )
		{
			// Undoes the TRANS_ROT90 used in paint: logical x is the screen y, and logical y is
			// canvasHeight minus the screen x. With canvasHeight 240, a touch at screen (200, 50)
			// becomes (50, 40).
			int t=x;
			x=y;
			y=canvasHeight-t;
		} 

		// xy_moved is sticky until the next press, so once set, small later movements still
		// scroll.
		if( Math.abs(x-x_down)>20 || Math.abs(y-y_down)>20 )xy_moved=1;
	    
		// text window scrolling
		if( x>40 && y>4 && x<(canvasWidth-72-8) && y<(canvasHeight-keyHeight*4-8) )
		{
			// Dragging inside the text area clears tocursor and, once past the threshold, scrolls
			// instead of placing the cursor.
			tocursor = 0;

			if( xy_moved==1 )
			{
				if( y_last!=y )
				{
					// Scrolls by twice the finger distance, with an upward drag raising texttop.
					// The result is clamped to between 0 and the total text height minus the
					// visible height, and it is set to 0 when all the text fits.
					texttop+= (y_last-y)*2;
					if( texttop<0 )texttop=0;
					if( lines_count*drawFont.getHeight()>canvasHeight-keyHeight*4-8  )
					{
						if( texttop>lines_count*drawFont.getHeight()-(canvasHeight-keyHeight*4-8) )
							texttop=lines_count*drawFont.getHeight()-(canvasHeight-keyHeight*4-8);
					} else {
						texttop=0;
					}

				   repaint();
				}
			}
		}

		if( (y>=canvasHeight-keyHeight*4) && (y<=canvasHeight-keyHeight) )
		{
			// Only rows 1–4 of the keyboard band get here. When the pointer crosses onto another
			// key and the previous key was a letter key, restore removes the last insertion and
			// the new key is inserted, so sliding replaces the character.
			int t=getTrueButton(x,y);

			if( t!=xy_key )
			{
				int row = xy_key/16;
				// letter rows
				if( row>0 && row<4 )
				{
					xy_key = t;
					restore();
					pointerClicked(getTrueButton(x,y));
					repaint();
				}
			}
		}




		// Updated on every event so the next scroll step uses only the newest movement.
		x_last=x;
		y_last=y;
	}

	/*!
	 * Handle a touch on the text area or a key
	 * @param x x position of pointer
	 * @param y y position of pointer
	 */
    
    
	protected void pointerPressed( int x, int y )
	{

		// Same landscape conversion as in pointerDragged, so the hit tests work in portrait
		// coordinates.
		if( orientation==0 )
		{
			int t=x;
			x=y;
			y=canvasHeight-t;
		} 

		// AutoBackSpaceTask keeps repeating while this stays 1, and paint shows the popup only
		// while it is 1.
		xy_down = 1;
		x_down = x;
		y_down = y;

		x_last=x;
		y_last=y;

		// Recorded before pointerClicked so pointerDragged can tell when the pointer moves onto
		// another key.
		xy_key=getTrueButton(x,y);

		// A tap inside the text area is shifted by 40,4 and scrolled by texttop before
		// clickTextArea places the cursor.
		xy_moved = 0;

		// cursor positioning by click in text area
		if( x>40 && y>4 && x<(canvasWidth-36-8) && y<(canvasHeight-keyHeight*4-8) )
			clickTextArea(x-40,y-4+texttop);

		x_down = x;
		y_down = y;
		
		// A text-area tap produces code 0, which pointerClicked ignores. When the key pressed was
		// backspace, lastKey is positive and a repeat thread starts.
		pointerClicked(getTrueButton(x,y));
		// a press that set lastKey keeps repeating it while held
		if( lastKey>0 ) new AutoBackSpaceTask(this).start();

		repaint();
	}

	protected void pointerReleased( int x, int y )
	{
	    // Clearing the selection removes the key highlight. The coordinate swap below mirrors the
	    // press handler, but the converted point isn't used.
	    currentRow = 0; currentCol = 0;

		if ( orientation==0 )
		{
			int t=x;
			x=y;
			y=canvasHeight-t;
		} 

		// Setting xy_down to 0 ends the AutoBackSpaceTask loop and hides the popup, and resetting
		// lastKey keeps the next press from starting a repeat.
		xy_down=0;
		lastKey = -1;


		repaint();
	}
    
	/**
	 * AutoBackSpaceTask implements automatic backspace booster
	 */
	static class AutoBackSpaceTask extends Thread
	{
		/**
		 * Shares state with the canvas through direct field reads and calls; this task has no
		 * fields of its own besides this reference.
		 */
		private final QWERTY keyboard;
		AutoBackSpaceTask( QWERTY qwerty )
		{
			keyboard = qwerty;
		}
        
		/**
		 * Waits 250 ms first when lastKey is backspace (83) and 500 ms otherwise. After that it
		 * calls pointerClicked(lastKey) every 100 or 200 ms while the pointer is held. After
		 * release lastKey is -1, so a late call returns immediately in pointerClicked.
		 */
		public void run()
		{
			// running to backspacing until no xy_down event
			int t=83;
            
			try { Thread.sleep( keyboard.lastKey==t ? 250 : 500 ); }
			catch( Exception e ) { ; }

			while( keyboard.xy_down == 1 )
			{
				// Stops when there is nothing before the cursor or the text is empty, so the loop
				// doesn't spin once deletion has nothing left to delete.
				if( keyboard.cursor==0 || 
						(keyboard.cursor_pos==0 && keyboard.cursor_line==0) || keyboard.text.length()==0 )break;

					keyboard.pointerClicked(keyboard.lastKey);
				

				keyboard.repaint();
                
				try { Thread.sleep( keyboard.lastKey==t ? 100 : 200 ); }
				catch( Exception e ) { ; }

			}
		}
	}

	static class VibrateThread extends Thread
	{
		/**
		 * Holds the canvas only to reach its display field.
		 */
		private final QWERTY keyboard;
        
		VibrateThread( QWERTY qwerty )
		{
			keyboard = qwerty;
		}
       
		public void run()
		{
			// Display.vibrate takes a duration in milliseconds, so this is a 15 ms pulse.
			keyboard.display.vibrate( 15 );
		}
	}
   
}
