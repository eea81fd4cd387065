/*
 * Collects static helpers shared by the planner. They fit text into a pixel width with a Paint,
 * shorten it around a middle ellipsis, make spaces and hyphens non-breaking, and build a styled
 * header-plus-body SpannableString, alongside string and number utilities. The string helpers
 * treat null and empty input alike in differing ways, so each follows its own rule. extractStrings
 * parses the ';'-terminated lists that Preferences writes for its calendar items.
 */
package symeto.planner.common;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;

import symeto.planner.R;

public class Shared {



    /**
     * Counts how many leading characters of s fit in maxWidth when measured forwards; the measured
     * width is discarded.
     */
    public static int getMaxChars(String s, float maxWidth, Paint paint) {
        float[] measuredWidth = new float[1];
        return paint.breakText(s, true, maxWidth, measuredWidth);
    }


    /**
     * Returns null when nothing usable fits (null text, a non-positive width, or two characters or
     * fewer), the text itself when it fits whole, and otherwise the head and tail joined by '…'.
     */
    public static String ellipsizeTooLong(String strText, float widthText, Paint textPaint) {
        if ((strText == null) || ( widthText <= 0) )
            return null;
        int nbMax = getMaxChars( strText, widthText, textPaint );

        if (nbMax == strText.length() )
            return strText;

        if ( nbMax <= 2 )
            return null;

        // With room for 10 characters of a 20-character text, moitie is 5, so the first attempt
        // keeps 4 leading and 4 trailing characters, 9 in all. The ellipsis glyph may be wider
        // than the characters it replaces, hence the re-measure.
        int moitie = nbMax / 2;
        String newStr = strText.substring(0,moitie-1 )
                +'…'+strText.substring(strText.length()-moitie + 1);

        if ( getMaxChars(newStr, widthText, textPaint ) == newStr.length() )
            return newStr;

        // The second attempt drops one more character from each end, 3 plus 3 in the example, and
        // is returned without being measured again.
        return strText.substring(0,moitie-2 )
                +'…'+strText.substring(strText.length()-moitie+2);
    }



    public static float getTextLength(String strText, Paint textPaint ) {
        return strText == null ? 0f : textPaint.measureText( strText );
    }

    public static String ellipsize(String text, int maxMiddle) {
        return Shared.ellipsize( text, maxMiddle, '…' );
    }

    /**
     * Text no longer than maxMiddle, including null, comes back unchanged; otherwise the result is
     * maxMiddle - 1 characters long. With maxMiddle 10 on a 30-character text, that is 5 leading
     * characters, the ellipsis and the last 3 characters.
     */
    public static String ellipsize(String text, int maxMiddle, char ellips) {
        if (text != null && text.length()>maxMiddle) {
            int moitie = maxMiddle / 2;
            return text.substring(0, moitie) + ellips +
                    text.substring(text.length() - maxMiddle + moitie + 2);
        }
        return text;
    }

    /**
     * Replaces each space with a no-break space and each hyphen with a non-breaking hyphen, so
     * text views will not wrap the string at those points.
     */
    public static String setInsecable(String aStr) {
        if ( aStr == null)
            return null;
        StringBuilder newStr = new StringBuilder( aStr );
        for (int i = 0; i < newStr.length(); i++) {
            if (newStr.charAt(i) == ' ') {
                newStr.setCharAt(i, '\u00A0');
            } else if (newStr.charAt(i) == '-') {
                newStr.setCharAt(i, '\u2011');
            }
        }
        return newStr.toString();
    }

    /**
     * The header, which must not be null, is italic, coloured and sized as a header; the body, if
     * present, is appended with the normal text size.
     */
    public static SpannableString spanHeaderedText( Context context, String header, CharSequence text ) {
        int color = context.getResources().getColor(R.color.HeaderTextColor);
        int headerLength = header.length();
        int sizeCorpsHeader = (int) context.getResources().getDimension(R.dimen.header_text);
        int sizeCorps = (int) context.getResources().getDimension(R.dimen.normal_text);
        String strText = text != null ? (header + text) : header;

        SpannableString spannableString = new SpannableString( strText );
        spannableString.setSpan(new StyleSpan( Typeface.ITALIC), 0, headerLength, 0);
        spannableString.setSpan(new ForegroundColorSpan( color ), 0, headerLength, 0);
        spannableString.setSpan(new AbsoluteSizeSpan( sizeCorpsHeader ), 0, headerLength, 0);
        if ( text != null )
            spannableString.setSpan(new AbsoluteSizeSpan( sizeCorps ), headerLength, spannableString.length(), 0);
        return spannableString;
    }

    /**
     * Keeps only the first newLength elements. Unlike Arrays.copyOf it cannot grow an array, and
     * System.arraycopy throws IndexOutOfBoundsException if newLength exceeds the original length.
     */
    public static int[] copyOf(int[] original, int newLength) {
        int[] copy = new int[newLength];
        System.arraycopy(original, 0, copy, 0, newLength);
        return copy;
    }

     public static String[] copyOf(String[] original, int newLength) {
        String[] copy = new String[newLength];
        System.arraycopy(original, 0, copy, 0, newLength);
        return copy;
    }

    /**
     * Null or blank input gives 0, while unparseable input gives null, so callers can tell an
     * empty field from an invalid one.
     */
    public static Integer number(String strVal) {
        if (strVal == null) return 0;
        strVal = strVal.trim();
        if ( strVal.length() == 0 ) return 0;
        try {
            return Integer.parseInt(strVal);
        } catch ( NumberFormatException exc ) {
            Debug.trace( "NumberFormatexception for : " + strVal + " - msg " + exc.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Maps invalid and negative input to -1; null or blank input still gives 0.
     */
    public static int positiveNumber( String nbStr ) {
        Integer number = number( nbStr );
        return (number != null && number >= 0 ) ? number : -1;
    }

    /**
     * Null and empty strings are equal to each other, but whitespace-only strings are compared as
     * ordinary text.
     */
    public static boolean equals(String str1, String str2) {
        boolean isEmpty1 = str1 == null || str1.length() == 0;
        boolean isEmpty2 = str2 == null || str2.length() == 0;

        if (isEmpty1 || isEmpty2)
            return (isEmpty1 == isEmpty2);
        else {
            return str1.equals(str2);
        }
    }

    /**
     * Null sorts before any non-null string, and two nulls compare equal.
     */
    public static int compare(String str1, String str2) {
        return str1==null ? (str2==null ? 0 : -1) : (str2==null)? 1 : str1.compareTo( str2 );
    }

    /**
     * Unlike equals, this treats whitespace-only strings as empty.
     */
    public static boolean isNullOrEmpty( String str ) {
        return str == null || str.length()==0 || str.trim().length()==0 ;
    }

    // retourne null si chaine vide
    public static String nullifyEmptyText(String str) {
        return isNullOrEmpty( str ) ? null : str;
    }

    /**
     * Each element is unboxed, so the list must not contain null.
     */
    public static int[] toIntArray( ArrayList<Integer> list ) {
        int ints[] = new int[list.size()];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = list.get(i);
        }
        return ints;
    }

    /**
     * Each entry must end with ';': "a;;b;c" gives "a", "" and "b", and the trailing "c" is
     * dropped. The input must not be null.
     */
    public static ArrayList<String> extractStrings(String strings) {
        ArrayList<String> list = new ArrayList<>();

        int offSet = 0;
        int index = strings.indexOf(";");
        while (index >= 0) {
            list.add(strings.substring(offSet, index));
            offSet = index + 1;
            index = strings.indexOf(";", offSet);
        }
        return list;
    }

    /**
     * Keeps only the first line and appends " .../", so "ab\ncd" becomes "ab .../". A multi-line
     * result is a plain String and loses any spans; single-line text is returned as is.
     */
    public static CharSequence packText(CharSequence text) {
        if ( text == null ) return null;
        int ind = text.toString().indexOf("\n");
        return ind >= 0 ? text.subSequence( 0, ind ) + " .../" : text;
    }

    public static boolean isMultilines( CharSequence text ) {
        if ( text == null ) return false;
        int ind = text.toString().indexOf("\n");
        return ind >= 0;
    }

}
