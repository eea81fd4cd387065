package symeto.planner.mspmpp;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Plain text from the small RTF subset found in MS Project notes: groups, control words, hex and
 * unicode escapes. Destination groups (font, colour and style tables, info, pictures, {\*...})
 * are dropped.
 */
class RtfStripper {

    private static final Charset CP1252 = Charset.isSupported("windows-1252")
            ? Charset.forName("windows-1252") : StandardCharsets.ISO_8859_1;
    // destinations whose text is not part of the note, sorted for binarySearch
    private static final String[] SKIPPED = {"colortbl", "datastore", "fonttbl", "generator", "info",
            "latentstyles", "listoverridetable", "listtable", "pict", "rsidtbl", "stylesheet", "themedata"};

    private RtfStripper() {
    }

    /**
     * @param src  RTF text, one char per byte; returned unchanged when it does not start with {\rtf
     * @param trim true trims leading and trailing white space (line breaks included) from the text
     */
    static String stripLimitedSource(String src, boolean trim) {
        if (src == null || !src.startsWith("{\\rtf")) return src;
        StringBuilder out = new StringBuilder();
        ArrayDeque<Integer> ucStack = new ArrayDeque<>();
        int uc = 1;          // fallback chars that follow \\uN
        int toSkip = 0;      // fallback chars still to drop
        int depth = 0;
        int skipDepth = -1;  // depth of the destination being dropped, -1 if none
        int i = 0, n = src.length();
        while (i < n) {
            char c = src.charAt(i++);
            if (c == '{') {
                ucStack.push(uc);
                depth++;
                toSkip = 0;
            } else if (c == '}') {
                if (!ucStack.isEmpty()) uc = ucStack.pop();
                if (--depth < skipDepth) skipDepth = -1;
                toSkip = 0;
            } else if (c == '\r' || c == '\n') {
                // raw line ends are not text in RTF
            } else if (c != '\\') {
                toSkip = emit(out, c, skipDepth, toSkip);
            } else if (i < n && !isLetter(src.charAt(i))) {
                char s = src.charAt(i++);
                if (s == '\'' && i + 2 <= n) {
                    int h = Character.digit(src.charAt(i), 16), l = Character.digit(src.charAt(i + 1), 16);
                    i += 2;                                // \'hh, a bad digit drops the char
                    if (h >= 0 && l >= 0) {
                        toSkip = emit(out, new String(new byte[]{(byte) (h * 16 + l)}, CP1252).charAt(0), skipDepth, toSkip);
                    }
                } else if (s == '*') {
                    if (skipDepth < 0) skipDepth = depth;
                } else if (s == '\\' || s == '{' || s == '}') {
                    toSkip = emit(out, s, skipDepth, toSkip);
                } else if (s == '~') {
                    toSkip = emit(out, '\u00a0', skipDepth, toSkip);
                } else if (s == '\r' || s == '\n') {
                    toSkip = emit(out, '\n', skipDepth, toSkip);
                }
            } else {
                int start = i;
                while (i < n && isLetter(src.charAt(i))) i++;
                String word = src.substring(start, i);
                int numStart = i, sign = 1, num = 0;
                if (i < n && src.charAt(i) == '-') { sign = -1; i++; }
                while (i < n && src.charAt(i) >= '0' && src.charAt(i) <= '9') {
                    num = Math.min(num * 10 + src.charAt(i++) - '0', 1 << 24);
                }
                boolean hasNum = i > numStart && src.charAt(i - 1) != '-';
                if (hasNum) num *= sign; else i = numStart;
                if (i < n && src.charAt(i) == ' ') i++;   // the delimiting space belongs to the word
                if (toSkip > 0 && skipDepth < 0) {
                    toSkip--;                              // a control word counts as one fallback char
                } else if (word.equals("par") || word.equals("line")) {
                    emit(out, '\n', skipDepth, 0);
                } else if (word.equals("tab")) {
                    emit(out, '\t', skipDepth, 0);
                } else if (word.equals("u") && hasNum) {
                    emit(out, (char) (num < 0 ? num + 65536 : num), skipDepth, 0);
                    toSkip = uc;
                } else if (word.equals("uc") && hasNum) {
                    uc = num;
                } else if (word.equals("bin") && hasNum) {
                    i = Math.min(n, i + num);              // raw binary data
                } else if (skipDepth < 0 && Arrays.binarySearch(SKIPPED, word) >= 0) {
                    skipDepth = depth;
                }
            }
        }
        String text = out.toString();
        return trim ? text.trim() : text;
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    // appends c unless a destination is dropped or a fallback char is due; returns what is left to skip
    private static int emit(StringBuilder out, char c, int skipDepth, int toSkip) {
        if (skipDepth >= 0) return toSkip;
        if (toSkip > 0) return toSkip - 1;
        out.append(c);
        return 0;
    }
}
