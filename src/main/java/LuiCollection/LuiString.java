/*
 * Null-tolerant string helpers where an empty string counts as absent. The file also turns SQL
 * LIKE patterns into Java regular expressions and picks one field of a delimited string by its
 * position.
 */
package LuiCollection;

import java.util.regex.Pattern;

/**
 * Строковые функции в духе SQL (Oracle): пустая строка считается null.
 */
public class LuiString {

    public static boolean is_null(String pValue) {
        return pValue == null || pValue.isEmpty();
    }

    public static boolean is_not_null(String pValue) {
        return !is_null(pValue);
    }

    public static String NVL(String pValue, String pDefault) {
        return is_null(pValue) ? pDefault : pValue;
    }

    //удаление ведущих пробелов
    public static String LTrim(String pValue) {
        // \s matches tabs and line breaks as well as spaces, so all leading whitespace goes.
        return pValue == null ? null : pValue.replaceFirst("^\\s+", "");
    }

    //удаление завершающих пробелов
    public static String RTrim(String pValue) {
        return pValue == null ? null : pValue.replaceFirst("\\s+$", "");
    }

    /**
     * SQL LIKE: % - любая последовательность, _ - один символ, остальное буквально
     */
    public static boolean like(String pValue, String pPattern) {
        if (pValue == null || pPattern == null)
            return false;
        StringBuilder aRegex = new StringBuilder();
        StringBuilder aLiteral = new StringBuilder();
        for (char aCh : pPattern.toCharArray()) {
            if (aCh == '%' || aCh == '_') {
                // Each literal run is quoted as one block, so regex metacharacters in the pattern
                // match only themselves. For example, 'a.b%' becomes \Qa.b\E.* and matches 'a.bc'
                // but not 'axbc'.
                if (aLiteral.length() > 0) aRegex.append(Pattern.quote(aLiteral.toString()));
                aLiteral.setLength(0);
                aRegex.append(aCh == '%' ? ".*" : ".");
            } else {
                aLiteral.append(aCh);
            }
        }
        if (aLiteral.length() > 0) aRegex.append(Pattern.quote(aLiteral.toString()));
        // matches() requires the whole value to fit, as LIKE does, and DOTALL lets % and _ span
        // line breaks. Every % and _ is a wildcard, since no escape character is read.
        return Pattern.compile(aRegex.toString(), Pattern.DOTALL).matcher(pValue).matches();
    }

    /**
     * n-е (с 1) слово строки между разделителями; "" если такого нет
     */
    public static String Extract_Word(String pValue, int pNumber, String pDelimiter) {
        if (pValue == null || pNumber < 1)
            return "";
        // Pattern.quote makes delimiters such as "." or "|" literal. The -1 limit keeps trailing
        // empty fields, so Extract_Word("a,,", 3, ",") returns the empty third field.
        String[] aWords = pValue.split(Pattern.quote(pDelimiter), -1);
        return pNumber <= aWords.length ? aWords[pNumber - 1] : "";
    }
}
