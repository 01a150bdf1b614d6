import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps text into lines and draws a window of them inside bounds, scrolled by scrollOffset pixels,
 * with an optional border and a scroll bar.
 */
public final class ScrollingText {
	private int scrollStep;
	private String[] lines;
	private FontRenderer font;
	private int width; // width of wrappable text area
	private int contentHeight;
	private Bounds bounds; // position and size of scroll area
	private int bgColor, borderColor;
	public int scrollOffset;
	private int visibleLines; // # lines shown on screen
	private boolean showBorder;
	private int alignment; // passed to font to draw the text with
	private int paddingX;
	private boolean centered;
	private int scratch = 0;

	public ScrollingText(Bounds bounds, int borderColor, int bgColor,
			FontRenderer fontRenderer) {
		this.lines = null;
		this.centered = false;
		this.paddingX = 0;
		this.alignment = Graphics.TOP | Graphics.LEFT;

		/* set window */
		this.bounds = new Bounds(bounds);

		/* load font */
		this.font = fontRenderer;
		// Each line takes the font height plus 2 pixels of spacing, so one key press scrolls
		// exactly one line.
		this.scrollStep = font.getLineHeight() + 2;
		this.contentHeight = 0;

		/* text wrapping area */
		this.width = bounds.width - 6 - 4;

		// Integer division, so a partly visible last line is not counted; height 50 with line
		// height 12 gives 3.
		this.visibleLines = this.bounds.height / (fontRenderer.getLineHeight() + 2);

		/* background color */
		this.bgColor = bgColor;

		/* border color */
		this.borderColor = borderColor;
		this.showBorder = true;
	}

	public final void appendText(String text) {
		String[] wrappedLines = font.splitLines(text, width);

		if (lines == null) {
			lines = wrappedLines;
		} else { // append to existing lines
			// Copies the old lines followed by the new ones, so each call adds text below what is
			// already there.
			String[] newLines = new String[lines.length + wrappedLines.length];
			int ii = 0;
			for (int jj = 0; jj < lines.length; jj++, ii++) {
				newLines[ii] = lines[jj];
			}
			for (int jj = 0; jj < wrappedLines.length; jj++, ii++) {
				newLines[ii] = wrappedLines[jj];

			}
			lines = newLines;
		}

		// Recomputed from the full line count so that scroll limits and the scroll bar follow the
		// appended text.
		contentHeight = lines.length * (font.getLineHeight() + 2);
	}

	public final void paint(Graphics g) {
		/* bail if bounds are missing */
		if (bounds == null)
			return;

		/* save state */
		int color = g.getColor();
		int x = g.getClipX();
		int y = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();

		int centerOffset = 0;

		/* clip */
		g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);

		/* background (magenta marks a transparent color) */
		if (bgColor != 0xFF00FF) {
			g.setColor(bgColor);
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}

		if (centered) {
			// Only positive when there are fewer lines than visibleLines, and it reads
			// lines.length, so centered paint needs text already appended.
			centerOffset = (visibleLines - lines.length) / 2
					* (font.getLineHeight() + 2);
		}

		/* scroll text */
		int tx = bounds.x + 2 + paddingX;
		// Text moves up as scrollOffset grows, and the centering offset pushes short text
		// downward.
		int ty = bounds.y - scrollOffset + centerOffset;

		if (lines == null) {
			System.out
					.println("drawing a scrollable text without any text, bailing.");
		} else {
			// draw with a clip so the text doesn't step on the border.
			// scrolling means the position of the clip will change with
			// scrollOffset
			int boundsClipX = g.getClipX();
			int boundsClipY = g.getClipY();
			int boundsClipWidth = g.getClipWidth();
			int boundsClipHeight = g.getClipHeight();
			int clipWidth = width;
			int clipHeight = contentHeight;
			int clipX = tx;
			int clipY = ty;

			// The clip box follows the anchor flags, so it covers the text wherever the font
			// places it relative to tx, ty.
			if ((alignment & Graphics.HCENTER) != 0) {
				clipX -= clipWidth / 2;
			} else if ((alignment & Graphics.RIGHT) != 0) {
				clipX -= clipWidth;
			}

			if ((alignment & Graphics.VCENTER) != 0) {
				clipY -= clipHeight / 2;
			} else if ((alignment & Graphics.BOTTOM) != 0) {
				clipY -= clipHeight;
			}
			g.clipRect(clipX, clipY, clipWidth, clipHeight);

			// draw only the lines that will be visible.  
			// drawing ALL the lines in a given list is too slow
			int lineHeight = font.getLineHeight() + 2;			
			// Skips lines above the current clip top; a negative result means the text starts
			// below it and is clamped to 0.
			int firstLine = (boundsClipY- ty) / lineHeight;
			// One extra line covers a line cut off at the bottom edge of the clip.
			int lastLine = firstLine + (boundsClipHeight / lineHeight) + 1;
			if (firstLine < 0) firstLine = 0;
			if (lastLine > lines.length)lastLine = lines.length; 
				
			for (int ii = firstLine; ii < lastLine; ii++) {				
				/* draw text line */
				font.drawString(g, lines[ii], tx, ty + (lineHeight * ii),
						alignment);								
			}

			// restore the other clip
			g.setClip(boundsClipX, boundsClipY, boundsClipWidth, boundsClipHeight);
		}

		/* border */
		if (borderColor != 0xFF00FF) {
			if (showBorder) {
				g.setColor(borderColor);
				g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1
						+ centerOffset);
			}

			/* scroll bar */
			if (bounds.height < contentHeight) {
				int height;
				int offset;

				g.setColor(borderColor);
				g.drawRect(bounds.x + bounds.width - 6 - 1, bounds.y, 6, bounds.height
						+ centerOffset - 1);

				// The thumb is sized by the visible fraction; a height of 100 with content 400
				// gives a 25-pixel thumb.
				height = (bounds.height * bounds.height / contentHeight) + centerOffset;
				// The thumb position scales by the same ratio, so scrolling 200 of 400 moves it 50
				// pixels down.
				offset = (scrollOffset * bounds.height / contentHeight) + bounds.y;
				g.fillRect(bounds.x + bounds.width - 6 - 1, offset, 6, height);
			}
		}

		/* restore state */
		g.setColor(color);
		// Restores the caller's clip, because clipRect above only ever narrows it.
		g.setClip(x, y, w, h);
	}

	/** Handles keypresses */
	public final void handleKey(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM2:
		case -1: // device key code for up
			scrollOffset -= scrollStep;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
			break;
		case Canvas.KEY_NUM8:
		case -2: // device key code for down
			if (bounds != null) {
				scrollOffset += scrollStep;
				// Caps scrolling so the last line sits at the bottom; short content gives a
				// negative cap, and the next check raises it to 0.
				if (scrollOffset >= contentHeight - bounds.height) {
					scrollOffset = contentHeight - bounds.height;
				}
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
			}
			break;
		default:// no scroll
		}
	}

	/**
	 * Polled version of handleKey that reads the shared GameCanvas flags; up takes priority when
	 * both flags are set.
	 */
	public final void updateScroll() {
		if (bounds == null)
			return;
		if (GameCanvas.upHeld) { // scroll up
			scrollOffset -= scrollStep;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
		} else if (GameCanvas.downHeld) { // scroll down
			scrollOffset += scrollStep;
			if (scrollOffset >= contentHeight - bounds.height) {
				scrollOffset = contentHeight - bounds.height;
			}
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
		}
	}
}
