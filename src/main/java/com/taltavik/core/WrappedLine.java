/*
 * Splits text into display lines, each with a position relative to a centre point, and sets no
 * colour ranges. Text is broken at newlines first, then wrapped word by word within each piece.
 */
package com.taltavik.core;

import com.taltavik.cache.ObjectList;

final class WrappedLine {

	int x;
	int y;
	String text;

	int[] ranges;
    
	// Breaks the text at spaces into lines no wider than the given width, centred around the origin
	static WrappedLine[] wrapLines(String text, BitmapFont font, int maxWidth, float scale) {
		String[] lineStrings = null;
        if (text == null)
            lineStrings = null;
        else {
            ObjectList<String> stringList = new ObjectList<>();
			String[] fragments = text.split("\n");

			for (String fragment : fragments) {
				boolean moreWords = true;
				int lineEnd = -1;
				int lineStart = 0;

				while (moreWords) {
					int nextSpace;
					// Keeps moving the line end to the next space while the text from lineStart up
					// to that space fits. It stops at the first space that does not fit or at the
					// end of the piece.
					while (true) {
						if (lineEnd == fragment.length() - 1) {
							nextSpace = lineEnd;
							moreWords = false;
							break;
						}

						nextSpace = fragment.indexOf(' ', lineEnd + 1);
						if (nextSpace == -1) {
							nextSpace = fragment.length() - 1;
						}

						int lineWidth = (int) (scale * font.measureWidth(fragment.substring(lineStart, nextSpace)));
						if (lineWidth > maxWidth) {
							break;
						}

						lineEnd = nextSpace;
					}

                    // The line keeps its trailing space. lineEnd then resumes from the space that
                    // did not fit, so that word always starts the next line.
                    stringList.add(fragment.substring(lineStart, lineEnd + 1));
					lineEnd++;
					lineStart = lineEnd;
					lineEnd = nextSpace;
				}
			}

            Object[] stringObjectList = stringList.items.toArray();
            Object[] stringArray = new String[stringObjectList.length];
            System.arraycopy(stringObjectList, 0, stringArray, 0, stringObjectList.length);
            lineStrings = (String[]) stringArray;
        }

		WrappedLine[] wrappedlines = new WrappedLine[lineStrings.length];
		for (int index = 0; index < lineStrings.length; ++index) {
			wrappedlines[index] = new WrappedLine();
			wrappedlines[index].text = lineStrings[index];
			// Half the scaled width, negated, centres each line horizontally on x 0.
			wrappedlines[index].x = (int) ((-font.measureWidth(wrappedlines[index].text) / 2) * scale);
			// Each line takes the truncated scaled glyph height plus 5, and the block is centred
			// on y 0. Two lines with a 25-pixel step sit at -25 and 0.
			wrappedlines[index].y = (-lineStrings.length * ((int) (font.glyphHeight * scale) + 5) / 2) + (((int) (font.glyphHeight * scale) + 5) * index);
		}

		return wrappedlines;
	}
}
