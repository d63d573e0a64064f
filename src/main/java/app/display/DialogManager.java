/*
 * Runs one modal dialog at a time, all in static state: a message that closes after a set time or
 * on a key, a two-button confirm, a scrolling option list, or a number picker. A show method
 * clears the result flags, records the kind and content, wraps the text through the shared
 * ScrollText and starts the opening animation. paint must then be called once per frame, since it
 * grows or shrinks the box, draws the content and reads GameCanvas key fields to move the
 * selection or close. After it closes, callers read isConfirmed, isCancelled, getSelection or
 * getValue, and reset sets colors, sizes and spacing.
 */
package app.display;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameScene;
import app.game.PromoCanvas;

/**
 * All members are static, so the whole program shares a single dialog.
 */
public final class DialogManager {

    /**
     * Restores default colors, a 320 by 240 box, 15 px padding and margin, and no background or
     * icon; visibility, state and results are left as they are.
     */
    public static void reset() {
        textBox.setSeparator('|');
        textBox.setColors(0x4F80, 0xFF0000);
        textColor = 0;
        normalColor = 0xff;
        highlightColor = 0xff0000;
        screenWidth = Math.min(320, 320);
        screenHeight = Math.min(240, 240);
        fixedSize = false;
        background = null;
        bgColor = 0xffffff;
        frameAlpha = 85;
        padding = 15;
        margin = 15;
        iconIndex = 0;
        icon = null;
    }

    /**
     * Sets only the primary text color; the secondary color, used after every '|' switch, stays as
     * reset set it.
     */
    public static void setLineColor(int color) {
        textBox.setPrimaryColor(color);
    }

    public static boolean isVisible() {
        return visible;
    }

    public static int getSelection() {
        return selection;
    }

    public static boolean isConfirmed() {
        return confirmed;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    /**
     * Every show method calls this itself, so the flags only ever describe the latest dialog.
     */
    public static void clearResult() {
        confirmed = false;
        cancelled = false;
    }

    /**
     * Each call advances the open or close animation by one step, draws the frame and, once fully
     * open, draws the content for the current state and acts on this frame's key.
     */
    public static void paint(Graphics g) 
    {
    	if (!visible) 
    	{
    		return;
    	}
    	int w = screenWidth;// So Pixel Ngang cua background
    	int h = screenHeight;// So Pixel background
    	// Unless fixedSize is set, the height fits the content plus a margin above and below, but
    	// never less than three rows plus margins; with margin 15, content 40 and a font height of
    	// 16, h becomes 70 and is then raised to 78.
    	if (!fixedSize) 
    	{
    		if (h > contentHeight + (margin << 1)) 
    		{
    			h = contentHeight + (margin << 1);
    		}
	    	if (h < GameCanvas.fontHeight * 3 + (margin << 1)) 
	    	{
	    		h = GameCanvas.fontHeight * 3 + (margin << 1);
	    	}
    	}
    	// Opening grows both sides by a fifth of the target per frame, so a 320-wide box takes
    	// five frames; only the height reaching its target ends the animation and sets finished.
    	if (opening) {
    		finished = false;
    		if ((width += w / 5) > w) {
    			width = w;
    		}
    		if ((height += h / 5) > h) {
				height = h;
				finished = true;
				opening = false;
			}
    	} else if (closing) {
    		finished = false;
    		if ((width -= w / 5) < 0) {
    			width = 0;
    		}
    		if ((height -= h / 5) < 0) {
    			height = 0;
    			closing = false;
    			visible = false;
    		}
    	}
		// The box is always centred on a 320 by 240 screen, whatever screenWidth and screenHeight
		// hold.
		int left = (320 - width) / 2;
    	int top = (240 - height) / 2;
    	
    	// Frames 30 px or smaller are not drawn, so the first and last animation steps show
    	// nothing.
    	if (width > 30 && height > 30) 
    	{
    		GameScene.drawFrame(g, left, top, width, height, bgColor, frameAlpha);
    	}
    	// Content is drawn only when fully open; finished is false during both animations, so the
    	// text vanishes as soon as close starts.
    	if (!finished) 
    	{
    		return;
    	}
    	int textY = top + margin;
    	// When the content is shorter than the box, because the three-row minimum or fixedSize
    	// made h taller, the text is centred vertically on the screen instead of sitting one
    	// margin below the top.
    	if (contentHeight + (margin << 1) < h) 
    	{
    		textY = (240 - contentHeight) / 2;
    	}
        switch (state) {
	        case STATE_PROMPT:
	            textBox.drawText(160, textY, icon, iconIndex, ANCHOR_TOP_CENTER);
	            // With any duration other than -1 the message closes itself after that many
	            // painted frames; with -1 it shows a next arrow and waits for key 103 or -5.
	            if (duration != -1) {
	            	if (++elapsed >= duration) {
                        close();
                    }
            	} else {
                    GameScene.drawNextArrow(g, left + width - padding, top + height - margin, 103);
                    if (GameCanvas.keyPressed == 103 || GameCanvas.keyPressed == -5) {
                        close();
                    }
                }
	            break;
	        case STATE_PROMPT_YES_NO:
	            // A single-line prompt is centred; wrapped text is left-aligned at the padding.
	            textBox.drawText(textBox.lineCount == 1 ? 160 : left + padding, textY, icon, iconIndex,
	                    textBox.lineCount == 1 ? ANCHOR_TOP_CENTER : ANCHOR_TOP_LEFT);
	            g.setColor(textColor);
	            int lx = left + padding;
	            // The button labels are placed using the target width w rather than the animated
	            // width; the two agree once opening has finished.
	            int rx = left + w - padding;
	            int by = top + h - margin - 1;
	            g.drawString(titleLeft, lx, by, ANCHOR_BOTTOM_LEFT);
	            g.drawString(titleRight, rx, by, ANCHOR_BOTTOM_RIGHT);
	            // Keys -6, -5 and 103 confirm and -7 cancels, while any other key leaves the
	            // dialog open; selection becomes -1 so it does not carry a list choice into this
	            // result.
	            switch (GameCanvas.keyPressed) {
	                case -6:
	                case -5:
	                case 103:
	                    confirmed = true;
	                    close();
	                    selection = -1;
	                    break;
	                case -7:
	                    cancelled = true;
	                    close();
	                    selection = -1;
	                    break;
	            }
	            break;
	        case STATE_LIST:
	            int listY = textY;
	            // An optional title sits above the options and pushes them down by its lines plus
	            // a 5 px gap, the same height showOptions reserved.
	            if (hasTitle) {
	                textBox.drawText(textBox.lineCount == 1 ? 160 : left + padding, listY, icon, iconIndex,
	                        textBox.lineCount == 1 ? ANCHOR_TOP_CENTER : ANCHOR_TOP_LEFT);
	                listY += textBox.lineCount * GameCanvas.fontHeight + 5;
	            }
	            for (int i = 0; i < options.length; i++) {
	                // Each option gets one centred row; the selected one uses highlightColor and
	                // gets an icon placed about 10 px left of its text.
	                g.setColor(i == selection ? highlightColor : normalColor);
	                g.drawString(options[i], 160, listY, ANCHOR_TOP_CENTER);
	                if (selection == i) {
	                    int ax = 160 - GameCanvas.font.stringWidth(options[i]) / 2 - 10;
	                    int ay = listY + (GameCanvas.fontHeight - 13) / 2;
	                    PromoCanvas.drawIcon(g, ax, ay, 24, 3);
	                }
	                GameCanvas.font.stringWidth(options[i]);
	                GameCanvas.font.stringWidth(options[i]);
	                listY += GameCanvas.fontHeight;
	            }
	            // Up (-1 or 116) and down (-2 or 98) wrap around: with three options, up from 0
	            // gives 2 and down from 2 gives 0. Confirming leaves selection at the chosen
	            // index.
	            switch (GameCanvas.keyPressed) {
	                case -5:
	                case 103:
	                    confirmed = true;
	                    close();
	                    break;
	                case -1:
	                case 116:
	                    selection--;
	                    if (selection < 0) {
	                        selection = options.length - 1;
	                    }
	                    break;
	                case -2:
	                case 98:
	                    selection++;
	                    if (selection > options.length - 1) {
	                        selection = 0;
	                    }
	                    break;
	            }
	            break;
	        case STATE_NUMBER_PICKER:
	            int numY = textY;
	            if (hasTitle) {
	                textBox.drawText(textBox.lineCount == 1 ? 160 : left + padding, numY, icon, iconIndex,
	                        textBox.lineCount == 1 ? ANCHOR_TOP_CENTER : ANCHOR_TOP_LEFT);
	                numY += textBox.lineCount * GameCanvas.fontHeight + 5;
	            }
	            // The value is drawn in a fixed color, with a left arrow only while it is above
	            // minValue and a right arrow only while it is below maxValue.
	            g.setColor(0xff00ff);
	            g.drawString("" + value, 160, numY, ANCHOR_TOP_CENTER);
	            int fontH = GameCanvas.fontHeight;
	            int arrowY = numY + (fontH - 13) / 2;
	            if (value > minValue) {
	                PromoCanvas.drawIcon(g, 110 - arrowOffsets[arrowIndex], arrowY, 24, 2);
	            }
	            if (value < maxValue) {
	                PromoCanvas.drawIcon(g, 210 + arrowOffsets[arrowIndex], arrowY, 20, 3);
	            }
	            // arrowIndex steps through arrowOffsets once per frame, so both arrows drift
	            // outward by 0, 1, 2, 1 px in a four-frame loop.
	            arrowIndex = (arrowIndex + 1) % 4;
	            g.setColor(textColor);
	            int nx = left + padding;
	            int cx = left + w - padding;
	            int ny = top + h - margin - 1;
	            g.drawString("X\u00e1c nh\u1eadn", nx, ny, ANCHOR_BOTTOM_LEFT);
	            g.drawString("Quay l\u1ea1i", cx, ny, ANCHOR_BOTTOM_RIGHT);
	            // keyRepeat counts the frames a left or right key stays held and goes back to 0
	            // whenever lastReleasedKey holds any other value than 268435455.
	            if (GameCanvas.lastReleasedKey != 268435455) {
	                keyRepeat = 0;
	            }
	            // This state reads keyHeld rather than keyPressed, so holding confirm or back also
	            // acts; -7 closes without setting cancelled, so both flags stay false.
	            switch (GameCanvas.keyHeld) {
	                case -7:
	                    close();
	                    break;
	                case -6:
	                case -5:
	                case 103:
	                    confirmed = true;
	                    close();
	                    break;
	                // Right (-4 or 104) and left (-3 or 102) step on the first held frame, pause
	                // for two frames, then step every frame; holding right for six frames from 5
	                // with max 8 gives 6, 7, 8 and then stays at 8.
	                case -4:
	                case 104:
	                    if ((keyRepeat == 0 || keyRepeat >= 3) && value < maxValue) {
	                        value++;
	                    }
	                    keyRepeat++;
	                    break;
	                case -3:
	                case 102:
	                    if ((keyRepeat == 0 || keyRepeat >= 3) && value > minValue) {
	                        value--;
	                    }
	                    keyRepeat++;
	                    break;
	            }
	            break;
	    }
	}

    /**
     * duration2 is the number of frames before the message closes itself, or -1 to wait for a key.
     * Text is wrapped to the box width minus both paddings and 6 px, and the view height is the
     * inner height rounded down to whole rows, so 210 px with a font height of 16 becomes 208 px,
     * or 13 rows.
     */
    public static void showMessage(String text, int duration2) 
    {
        clearResult();
        state = 0;
        openCount++;
        elapsed = 0;
        duration = duration2;
        opening = true;
        closing = false;
        finished = false;
        visible = true;
        setContent(text, screenWidth - (padding << 1) - 6,
                (screenHeight - (margin << 1)) / GameCanvas.fontHeight * GameCanvas.fontHeight);
        // Measured after wrapping, because lineCount is only known then; paint sizes the box from
        // it.
        contentHeight = textBox.lineCount * GameCanvas.fontHeight;
    }

    /**
     * Like showMessage but never times out; btnLeft and btnRight go in the bottom corners, and two
     * extra rows are reserved for them.
     */
    public static void showConfirm(String text, String btnLeft, String btnRight) {
        clearResult();
        state = 1;
        openCount++;
        opening = true;
        closing = false;
        finished = false;
        visible = true;
        titleLeft = btnLeft;
        titleRight = btnRight;
        setContent(text, screenWidth - (padding << 1) - 6,
                (screenHeight - (margin << 1)) / GameCanvas.fontHeight * GameCanvas.fontHeight);
        contentHeight = textBox.lineCount * GameCanvas.fontHeight + (GameCanvas.fontHeight << 1);
    }

    /**
     * items must be non-null and selection starts at 0; a null or empty title leaves hasTitle
     * false and reserves no rows for it.
     */
    public static void showOptions(String title, String[] items) {
        clearResult();
        state = 2;
        openCount++;
        selection = 0;
        opening = true;
        closing = false;
        finished = false;
        visible = true;
        contentHeight = 0;
        hasTitle = false;
        if (title != null && !title.equals("")) {
            hasTitle = true;
            setContent(title, screenWidth - (padding << 1) - 6,
                    (screenHeight - (margin << 1)) / GameCanvas.fontHeight * GameCanvas.fontHeight);
            contentHeight = textBox.lineCount * GameCanvas.fontHeight + 5;
        }
        options = items;
        contentHeight += items.length * GameCanvas.fontHeight;
    }

    public static int getValue() {
        return value;
    }

    /**
     * Opens a picker over 1 to max, starting at current as given; the height covers the value row,
     * a 5 px gap, two rows for the button labels and the optional title.
     */
    public static void showNumber(String title, int current, int max) {
        clearResult();
        state = 3;
        openCount++;
        opening = true;
        closing = false;
        finished = false;
        visible = true;
        contentHeight = 0;
        hasTitle = false;
        if (title != null && !title.equals("")) {
            hasTitle = true;
            setContent(title, screenWidth - (padding << 1) - 6,
                    (screenHeight - (margin << 1)) / GameCanvas.fontHeight * GameCanvas.fontHeight);
            contentHeight = textBox.lineCount * GameCanvas.fontHeight + 5;
        }
        contentHeight += GameCanvas.fontHeight + 5 + (GameCanvas.fontHeight << 1);
        minValue = 1;
        maxValue = max;
        value = current;
    }

    /**
     * Only starts the closing animation; paint clears visible when it ends. openCount is lowered
     * here and raised by every show method.
     */
    public static void close() {
        openCount--;
        elapsed = 0;
        closing = true;
        finished = false;
    }

    /**
     * '\\' marks forced line breaks in dialog text, while the box separator '|' set by reset marks
     * color switches.
     */
    private static void setContent(String text, int n, int rows) {
        textBox.setText(text);
        textBox.reflow(n, rows, '\\');
    }

    /**
     * Values of state, chosen by the show methods and switched on in paint.
     */
    private static final int STATE_PROMPT = 0;
    private static final int STATE_PROMPT_YES_NO = 1;
    private static final int STATE_LIST = 2;
    private static final int STATE_NUMBER_PICKER = 3;
    /**
     * MIDP Graphics anchor flags: TOP|HCENTER, TOP|LEFT, BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    private static final int ANCHOR_TOP_CENTER = 17;
    private static final int ANCHOR_TOP_LEFT = 20;
    private static final int ANCHOR_BOTTOM_LEFT = 36;
    private static final int ANCHOR_BOTTOM_RIGHT = 40;
    private static boolean visible;
    private static byte state;
    /**
     * Raised by each show method and lowered by close.
     */
    private static int openCount = 0;
    public static int index;
    /**
     * Frames before a message closes itself, or -1 for none; elapsed counts painted frames toward
     * it.
     */
    private static int duration;
    private static int elapsed;
    private static ScrollText textBox;
    private static Icon icon;
    private static int iconIndex;
    /**
     * Pixel height the current content needs, set by each show method.
     */
    private static int contentHeight;
    private static boolean hasTitle;
    private static String titleLeft;
    private static String titleRight;
    private static String[] options;
    private static int selection;
    private static int textColor;
    private static int normalColor;
    private static int highlightColor;
    /**
     * opening and closing drive the size animation; finished is true from the end of opening until
     * close is called.
     */
    private static boolean opening;
    private static boolean closing;
    private static boolean finished;
    /**
     * Target box size; reset sets these to 320 by 240 and sets padding and margin to 15.
     */
    private static int screenWidth = 320;
    private static int screenHeight = 240;
    private static boolean fixedSize = false;
    private static int padding = 7;
    private static int margin = 7;
    private static Image background;
    private static int bgColor;
    private static int frameAlpha;
    /**
     * Current animated box size, changed by paint each frame.
     */
    private static int width;
    private static int height;
    private static int minValue;
    private static int maxValue;
    private static int value;
    /**
     * Results of the last dialog, cleared by every show method.
     */
    private static boolean confirmed;
    private static boolean cancelled;
    private static int keyRepeat;
    private static int arrowIndex;
    private static int[] arrowOffsets = {0, 1, 2, 1};

    static {
        // Creates the shared text box before reset or any show method uses it.
        textBox = new ScrollText();
    }
}
