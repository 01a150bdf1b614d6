import java.util.Vector;

public final class TextWrapper {

	private TextWrapper() {
	}

	/**
	 * Breaks a too-wide line at the last '@', else the last '.', else just before the overflowing
	 * character.
	 */
	private static final Vector splitAtLimit(int width, String line, FontRenderer f) {

		Vector broken = new Vector();
		int lastbroke = 0;
		for (int j = 0; j <= line.length(); j++) {
			String piece = line.substring(lastbroke, j);
			int pieceWidth = f.measureWidth(piece);
			// Once any split is made, later measurements start from lastbroke, so every stored
			// piece fits within width.
			if (pieceWidth > width) {
				int lastDot = line.lastIndexOf('.', j - 1);
				int lastAt = line.lastIndexOf('@', j - 1);
				if (lastAt >= lastbroke) {
					broken.addElement(line.substring(lastbroke, lastAt + 1));
					lastbroke = lastAt + 1;
				} else if (lastDot >= lastbroke) {
					broken.addElement(line.substring(lastbroke, lastDot + 1));
					lastbroke = lastDot + 1;
				} else {
					broken.addElement(line.substring(lastbroke, (j - 1)));
					lastbroke = (j - 1);
				}
			}
		}
		broken.addElement(line.substring(lastbroke, line.length()));

		return broken;
	}

	public static String[] wrapText(int width, String input, FontRenderer f) {
		input = input.trim();
		Vector words = new Vector();
		int lastbroke = 0;
		for (int j = 0; j < input.length(); j++) {
			if (input.charAt(j) == ' ' || input.charAt(j) == '\n') {
				// Each word keeps its trailing space or newline, so joining words rebuilds the
				// text and a newline can force a break.
				words.addElement(input.substring(lastbroke, j + 1));
				lastbroke = j + 1;
			}
		}
		words.addElement(input.substring(lastbroke, input.length()));

		Vector lines = new Vector();
		int stringlen;

		String currline = "";

		int lineWords = 0; // words on the current line; an overflowing word
							// is only split when the line is empty
		for (int i = 0; i < words.size(); i++) {
			String currword = (String) words.elementAt(i);
			stringlen = f.measureWidth(currline + currword);
			// A word that cannot fit ends the current line and is retried; it is split only when
			// it would begin an empty line.
			if (stringlen > width) {
				if (lineWords == 0) {
					Vector brokeup = splitAtLimit(width, currline + currword,
							f);
					for (int j = 0; j < brokeup.size() - 1; j++) {
						lines.addElement(((String) brokeup.elementAt(j)).trim());
					}
					// The last piece stays open and counts as a word, so it is never split again
					// and the next word may join it, unless the word ended its paragraph.
					currline = (String) brokeup.elementAt(brokeup.size() - 1);
					lineWords = 1;
					if (currline.length() > 1 && currline.endsWith("\n")) {
						lines.addElement(currline.trim());
						currline = "";
						lineWords = 0;
					}
					// we broke up a word into its proper sub lines. we need to
					// add it (as done above) but don't re-break up that line.
				} else {
					lines.addElement(currline.trim());
					currline = "";
					lineWords = 0;
					i--; // reprocess this word next loop
				}
			} else {
				currline += currword;
				lineWords++;
				if (currword.length() > 0
						&& currword.charAt(currword.length() - 1) == '\n') {
					// Drops the newline and ends the line at once, which allows empty lines for
					// blank paragraphs.
					lines.addElement(currline.substring(0,
							currline.length() - 1).trim());
					currline = "";
					lineWords = 0;
				}
			}
		}
		// Always added, so even empty input gives one empty line.
		lines.addElement(currline.trim()); // add the remaining line

		String[] line_array = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			line_array[i] = (String) lines.elementAt(i);
		}
		return line_array;
	}	
}
