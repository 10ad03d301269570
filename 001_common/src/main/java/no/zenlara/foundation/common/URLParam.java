package no.zenlara.foundation.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class serves as a common point to provide scrubbing of
 * input to ensure no malicious characters are passed to the parser.
 *
 */
public class URLParam {

    /**
     * Pattern to find script-like tags, plain or URL-encoded, and some
     * URL-encoded control characters.
     */
    private static final Pattern PATTERN = Pattern.compile("<\\s*SCRIPT" +
            "|%3C\\s*SCRIPT|<\\s*OBJECT|%3C\\s*OBJECT|<\\s*APPLET|%3C\\s*APPLET" +
            "|<\\s*EMBED|%3C\\s*EMBED|<\\s*FORM|%3C\\s*FORM|%00|%04|%08|%0D|%1B|%7F", Pattern.CASE_INSENSITIVE);


    /**
     * Private constructor due to this class just offers several methods, and isn't meant to be instantiated.
     */
    private URLParam(){}

    /**
     * Scrubs the input. Is supposed to check against an defined table of
     * characters, and remove possible unsafe entities so they don't get through
     * the indexserver.
     * This method returns a scrubbed string, that has 'safe' characters.
     * @param urlparam The String object you wish to scrub.
     * @return          A scrubbed string.
     */
    public static String scrub(String urlparam) {

        String ret = urlparam;
        boolean matchesExist = true;
        while (matchesExist) {
            Matcher matcher = PATTERN.matcher(ret);
            if (matcher.find()) {
                ret = matcher.replaceAll("");
            } else {
                matchesExist = false;
                break;
            }
        }
        return ret;
    }

    /**
     * Scrubs the input. Is supposed to check against an defined set of
     * characters, and remove possible unsafe entities so they don't get through
     * to a SQL query. It is better to use a PreparedStatement for continuous
     * dynamic SQL queries.
     * <p>Only letters, digits, space and the characters @ . - _ + are kept.
     * <p>This method returns a scrubbed string, that has 'safe' characters.
     * @param str The String object you wish to scrub.
     * @return     A scrubbed string.
     */
    public static String scrubSQL(String str) {
        StringBuffer sb = new StringBuffer(str.length());
        String goodChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789@.-_+ ";
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            if (goodChars.indexOf(c) >= 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
