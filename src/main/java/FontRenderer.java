import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontRenderer {
    private boolean loaded;    
    private Font font;
    private int color;
    private static int CASE_NONE = 0;
    private static int CASE_UPPER = 1;
    private static int CASE_LOWER = 2;
    private int caseMode;

    /**
     * Marks itself loaded only when a font is given.
     */
    public FontRenderer(Font font) {
        this.color = 0xffffff;
        // When loaded is false, width and height are both 0, so wrapping breaks lines only at
        // newlines and each line takes just its 2 pixels of spacing.
        this.loaded = font != null;
        this.font = font;
        this.caseMode = CASE_NONE;
    }
    /** Draws a string in the font's color */
    public final void drawString(Graphics g, String str, int x, int y,
                                 int anchor) {
        if (loaded) {
            g.setFont(font);
            // Restores the caller's color after drawing in the font color, so other drawing is
            // unaffected.
            int prevColor = g.getColor();
            g.setColor(this.color); 
            g.drawString(str, x, y, anchor);    	    	
            g.setColor(prevColor);
        } else {
            System.out.println("cannot draw font null, img allocation error.  trying to draw string "+str);
            g.drawString(str, x, y, anchor);
        }	    	
    }

    /** Returns the length of a string in pixels */
    public final int measureWidth(String str) {
        if (loaded) {
            return font.stringWidth(str);	    		
        }
        else {
            return 0;
        }
    }

    /** Returns the height of a line in pixels */ 
    public final int getLineHeight() {
        if (loaded) {
            return font.getHeight(); 
        } else {
            return 0;
        }
    }

    public final String[] splitLines(String line, int width) {
        String[] array = TextWrapper.wrapText(width, line, this);
        // Case conversion happens after wrapping, so widths are measured on the text before
        // conversion.
        if (caseMode != CASE_NONE) {
            for (int ii = 0; ii < array.length; ii++) {
                if (caseMode == CASE_UPPER)
                    array[ii] = array[ii].toUpperCase();
                if (caseMode == CASE_LOWER)
                    array[ii] = array[ii].toLowerCase();
            }
        } 
        return array;
    }
}
