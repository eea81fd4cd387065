/*
 * Lays out field lines, headered values and wrapped text down as many pages as needed, tracking
 * the current height in curY. The protected DataPage constructor builds a measuring pass that only
 * counts pages, while the UserDocument constructor also opens pages and draws. Both passes
 * therefore share the same layout and page breaks. Callers call startDetails, then add lines, then
 * finishDetails to close the last page.
 */
package symeto.planner.pdflib;

import android.graphics.Paint;

import java.util.ArrayList;

import symeto.planner.common.Shared;

public class PdfDetailsBase extends PdfBase {
	private int nbPages = 0;
	private float curY;
	private String pageHeader;
	private boolean isForWriting;
	
	protected PdfDetailsBase (DataPage dataPage) {
		super (dataPage);
		isForWriting = false;
	}
	
	public PdfDetailsBase (UserDocument document) {
		super (document);
		isForWriting = true;
	}

	protected int getPagesNumber() { return nbPages; }
	
	protected void startDetails (String pageHeader) {
		this.pageHeader = pageHeader;
		newPage (true);
	}
	
	protected void finishDetails() {
		endPage();
	}
	
	private void endPage() { if (isForWriting) finishCurPage(); }
	
	private void newPage (boolean firstLine) {
		// The count restarts at 1 on each startDetails call.
		if (firstLine) nbPages = 1; else nbPages++;
		if (isForWriting) addDocPage (pageHeader, nbPages);
		curY = dataRect.top;
	}

	/**
	 * Breaks the page when a line would cross dataRect.bottom; e.g. with bottom 800, curY 780 and
	 * a 28-unit line, 780 > 772, so the line goes to the top of a new page.
	 */
	private void updateCurY (float spaceRequired) {
		if (curY > (dataRect.bottom - spaceRequired)) {
			endPage();
			newPage (false);
		}
	}

	private void addLine (String fieldName, String text, boolean isStandard, int itemType, boolean havePin) {
		// Standard lines take 28 units, while typed and continuation lines take 19. Space is
		// checked before drawing, so each line is placed whole on one page.
		float lineHeight = (isStandard ? 28 : 19);
		updateCurY (lineHeight);
		if (isForWriting) {
			// With a field name the line is drawn with its header and optional pin; otherwise it
			// is a typed line spanning the full data width.
			if (fieldName != null) drawHeaderedLine ( curY, fieldName, text, havePin );
			else drawTypedLine ( curY, dataRect.left, dataRect.right, isStandard, itemType, text, normalPainter );
		}
		curY += lineHeight;
	}
	
	private void addStandardLine (String fieldName, String text, boolean havePin) {
		addLine (fieldName, text, true, -1, havePin);
	}
	
	protected void addStandardLine (int fieldNameId, String text, boolean havePin) {
		addStandardLine (res.getString (fieldNameId), text, havePin);
	}
	
	protected void addNotEmptyStandardLine (int fieldNameId, String text) {
		if (!Shared.isNullOrEmpty (text))
			addStandardLine (fieldNameId, text, false);
	}
	
	protected void addLongStandardLine (int fieldNameId, String text) {
		if (!Shared.isNullOrEmpty (text)) {
			String fieldName = res.getString (fieldNameId);
			// Text that fits beside its header within the data width less 14 stays on one standard
			// line; longer text is wrapped.
			if (isSingleLine (fieldName, text))
				addStandardLine (fieldName, text, false);
			else addTheBlaBla (fieldName, text);
		}
	}
	
	private boolean isSingleLine (String name, String value) {
		float valueWidth = PdfUtil.getTextWithHeaderLength (name, value, 14f);
		return (valueWidth < (dataRect.width() - 14f));		
	}

	protected void addTypedText (String text, int itemType) {
		addLine (null, text, false, itemType, false);
	}
	
	protected void addNotEmptyBlaBla (int fieldNameId, String text) {
		if (!Shared.isNullOrEmpty (text))
			addTheBlaBla (res.getString (fieldNameId), text);
	}

	private void addTheBlaBla (String fieldName, String content) {
		// Only the first wrapped line carries the field name and the standard height; later lines
		// are plain 19-unit lines with item type -1.
		boolean isFirst = true;
		for (String line : getBlaBlaLines (fieldName, content))
			if (isFirst) {
				addLine (fieldName, line, true, -1, false);
				isFirst = false;
			} else addLine (null, line, false, -1, false);
	}

	private ArrayList<String> getBlaBlaLines (String fieldName, String content) {
		// Wraps to the data width less 14, shortening the first line by the header's measured
		// width.
		return splitBlaBla (content, dataRect.width() - 14f, Shared.getTextLength (fieldName, normalPainter), normalPainter);		
	}

	// Splits the content into paragraphs, then wraps each one; the first line is shortened by the header width
	private ArrayList<String> splitBlaBla (String content, float lineWidth, float firstLineDelta, Paint painter) {
		// Only the very first line of the whole content is shortened, because wrapParagraph applies it
		// only while the list is still empty.
		float subLineWidth = lineWidth - firstLineDelta;
		ArrayList<String> lines = new ArrayList<String>();
		// Each pass takes text up to the next newline as a paragraph, drops a trailing carriage
		// return and re-trims the rest, so blank lines between paragraphs produce no output lines.
		String rgsChaine = content.trim();
		while (rgsChaine.length() > 0) {
			int rgnEntree = rgsChaine.indexOf ("\n");
			if (rgnEntree >= 0) {
				String chaineAux = rgsChaine.substring (0, rgnEntree);
				if (chaineAux.endsWith ("\r"))
					chaineAux = chaineAux.substring (0, rgnEntree - 1).trim();
				wrapParagraph (lines, chaineAux, subLineWidth, lineWidth, painter);
				if (rgnEntree < (rgsChaine.length() - 1))
					rgsChaine = rgsChaine.substring (rgnEntree + 1).trim();
			} else {
				wrapParagraph (lines, rgsChaine, subLineWidth, lineWidth, painter);
				rgsChaine = "";
			}
		}
		return lines;
	}
	
	// Wraps one paragraph, breaking at the last blank that fits (or mid-word if there is none)
	private void wrapParagraph (ArrayList<String> lines, String chaineAux, float firstLineWidth, float lineWidth, Paint painter) {
		while (chaineAux.length() > 0) {
			float textWidth = (lines.isEmpty() ? firstLineWidth : lineWidth);
			int maxNumberChars = Shared.getMaxChars (chaineAux, textWidth, painter);
			int chauxLength = chaineAux.length();
			// E.g. with 10 chars allowed, "alpha beta gamma" is cut at the blank at index 5,
			// giving "alpha" and then "beta gamma", which fits.
			if (chauxLength <= maxNumberChars) {
				lines.add (chaineAux);
				chaineAux = "";
			} else {
				String chaineTmp = chaineAux.substring (0, maxNumberChars);
				int rgBlank = chaineTmp.lastIndexOf (' ');
				// With no blank in the fitting prefix, the word is cut at the limit and the rest
				// goes to the next line.
				if (rgBlank < 0) {
					lines.add (chaineTmp);
					chaineAux = chaineAux.substring (maxNumberChars).trim();
				} else {
					chaineTmp = chaineAux.substring (0, rgBlank);
					lines.add (chaineTmp.trim());
					// The blank itself is dropped; a blank at the very end leaves nothing more to
					// wrap.
					chaineAux = (rgBlank < (chauxLength - 1)) ? chaineAux.substring (rgBlank + 1).trim() : "";
				}
			}
		}
	}
}
