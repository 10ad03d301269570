/*
 * Resolves HTML character references in a string to the characters they name, using one
 * name-to-text table shared by the whole class. The static block builds the table and loads the
 * standard named entities when the class loads. defineEntity, defineCharacterEntity and
 * undefineEntity change the table afterwards, and every later lookup sees those changes.
 * replaceEntitiesInString finds each reference with entityPattern, computes numeric ones directly
 * and looks named ones up through getEntity, so table edits affect only named references. The
 * table is a raw HashMap with no locking of its own, so edits and lookups from different threads
 * need coordination from outside.
 */
package no.zenlara.foundation.docview.htmlhithighlighter;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntityResolver
{
    /**
     * Group 2 matches a decimal form like "#65", group 3 a hex form like "#x41", and group 4 a
     * name that starts with a letter and may go on with letters or digits, such as sup2 or frac14.
     * A match uses only one of them.
     */
    protected static final Pattern entityPattern = Pattern
            .compile("&((#[0-9]+)|(#[xX][0-9a-fA-F]+)|(\\p{L}[\\p{L}0-9]*));");

    /**
     * Maps an entity name, without the leading '&' and trailing ';', to its replacement text. Keys
     * are case-sensitive, so 'Auml' and 'auml' are separate entries and '&AMP;' finds nothing.
     * Because the map is protected and mutable, subclasses can read or change it directly, without
     * going through the define methods.
     */
    protected static HashMap KNOWN_ENTITY_MAP = null;

    /**
     * Runs once when the class loads. The map has to be created before
     * defineKnownCharacterEntities runs, because that method writes into it through defineEntity
     * and would otherwise hit a null map.
     */
    static
    {
        // 300 is only the starting capacity; the HashMap grows by itself as entries are added.
        KNOWN_ENTITY_MAP = new HashMap(300);
        defineKnownCharacterEntities();
    }

    /**
     * Adds a name or replaces its current value, and the change applies to all later calls.
     * replaceEntitiesInString can only reach names that start with a letter and go on with letters
     * or digits, because that is all its pattern captures; a name like 'a-b' is stored but never
     * resolved. A null value is stored, yet it resolves to empty text, the same as an unknown
     * name.
     */
    public static void defineEntity(String entityName, String entityValue)
    {
        KNOWN_ENTITY_MAP.put(entityName, entityValue);
    }

    /**
     * Looks only at the table, so a numeric form such as '#65' reports false even though
     * replaceEntitiesInString resolves it.
     */
    public static final boolean isEntityDefined(String entityName)
    {
        return (KNOWN_ENTITY_MAP.containsKey(entityName));
    }

    /**
     * Wraps the char as a one-character string. A char holds only 16 bits, so a character beyond
     * U+FFFF has to be defined through defineEntity with its two-char string.
     */
    public static void defineCharacterEntity(String name, char unicodeChar)
    {
        defineEntity(name, Character.toString(unicodeChar));
    }

    /**
     * Each reference is replaced once, and the output is not scanned again: "&amp;lt;" becomes
     * "&lt;", not "<". Text with no reference comes back unchanged.
     */
    public static String replaceEntitiesInString(String sourceText)
    {
        // A null sourceText fails with NullPointerException once the matcher is built. sourceText
        // and inputSequence are the same object, so match indexes can be applied to either, as the
        // branches below do.
        CharSequence inputSequence = sourceText;
        Matcher matcher = entityPattern.matcher(inputSequence);
        // appendReplacement copies the text between matches into this buffer before each
        // replacement, so characters outside references keep their order; StringBuffer is a type
        // these Matcher methods accept.
        StringBuffer sb = new StringBuffer();
        // Each find resumes after the previous match. An '&' with no ';', or with nothing valid
        // between them, does not match and is copied as it is: 'a & b', '&#;' and '&x_y;' all come
        // back unchanged.
        while (matcher.find())
        {
            String replacementText = null;
            // Groups 2, 3 and 4 are tested in that order. start returns -1 for a group that took
            // no part in the match, so the first group whose start is not -1 picks the branch.
            if (matcher.start(2) != -1)
            {
                // decimal numeric literal:
                CharSequence entityValue = sourceText.subSequence(matcher.start(2) + 1, matcher.end(2));
                // The +1 skips the '#': "&#65;" gives "65", then 65, then "A". A digit run beyond
                // Integer.MAX_VALUE throws NumberFormatException out of this method.
                int decimalValue = Integer.parseInt(entityValue.toString());
                // A valid code point becomes one or two chars; any other value keeps only its low
                // 16 bits.
                replacementText = Character.isValidCodePoint(decimalValue)
                        ? new String(Character.toChars(decimalValue))
                        : Character.toString((char) decimalValue);
            }
            else if (matcher.start(3) != -1)
            {
                // hex numeric literal
                CharSequence entityValue = sourceText.subSequence(matcher.start(3) + 2, matcher.end(3));
                // The +2 skips "#x" or "#X": "&#x41;" gives "41", which base 16 reads as 65, so
                // "A". Too many hex digits for an int also throw NumberFormatException.
                int decimalValue = Integer.parseInt(entityValue.toString(), 16);
                // For example '&#x110000;' is one past the last code point, so the cast keeps its
                // low 16 bits, 0x0000, and a NUL char takes its place.
                replacementText = Character.isValidCodePoint(decimalValue)
                        ? new String(Character.toChars(decimalValue))
                        : Character.toString((char) decimalValue);
            }
            else if (matcher.start(4) != -1)
            {
                // Named entity:
                String entityName = inputSequence.subSequence(matcher.start(4), matcher.end(4)).toString();
                // getEntity returns null for a name missing from the table, such as '&foo;', which
                // leads to the empty replacement below. For found values, quoteReplacement stops a
                // '$' or '\' in the stored text from being read as a group reference or an escape.
                replacementText = getEntity(entityName);
            }
            // unknown entities are dropped
            matcher.appendReplacement(sb, replacementText == null ? "" : Matcher.quoteReplacement(replacementText));
        }
        // Copies the text after the last match; without it, the rest of the input past the final
        // reference would be lost.
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Only later calls are affected. Once a name is removed, replaceEntitiesInString drops its
     * references, so removing 'amp' turns '&amp;' into nothing rather than leaving it as it was. A
     * name that is not present is ignored.
     */
    public static void undefineEntity(String entityName)
    {
        if (KNOWN_ENTITY_MAP.containsKey(entityName))
        {
            KNOWN_ENTITY_MAP.remove(entityName);
        }
    }

    /**
     * Returns the stored text, or null for an unknown name. A name stored with a null value also
     * gives null, so callers cannot tell the two cases apart from the result alone.
     */
    public static String getEntity(String entityName)
    {
        return KNOWN_ENTITY_MAP.containsKey(entityName) ? (String) KNOWN_ENTITY_MAP.get(entityName) : null;
    }

    /**
     * Fills the table with 252 named references, each mapped to one character below U+FFFF:
     * Latin-1 symbols and letters, Greek letters, mathematical and arrow symbols, and typographic
     * punctuation and spaces. The static block calls it once. Calling it again rewrites these
     * names with their listed values, which restores any that were removed or redefined, while
     * names added elsewhere stay.
     */
    protected static void defineKnownCharacterEntities()
    {
        // The value is the no-break space U+00A0, not U+0020, so text compared against ' ' does
        // not treat a resolved '&nbsp;' as a space.
        defineCharacterEntity("nbsp", '\u00A0');
        defineCharacterEntity("iexcl", '\u00A1');
        defineCharacterEntity("cent", '\u00A2');
        defineCharacterEntity("pound", '\u00A3');
        defineCharacterEntity("curren", '\u00A4');
        defineCharacterEntity("yen", '\u00A5');
        defineCharacterEntity("brvbar", '\u00A6');
        defineCharacterEntity("sect", '\u00A7');
        defineCharacterEntity("uml", '\u00A8');
        defineCharacterEntity("copy", '\u00A9');
        defineCharacterEntity("ordf", '\u00AA');
        defineCharacterEntity("laquo", '\u00AB');
        defineCharacterEntity("not", '\u00AC');
        defineCharacterEntity("shy", '\u00AD');
        defineCharacterEntity("reg", '\u00AE');
        defineCharacterEntity("macr", '\u00AF');
        defineCharacterEntity("deg", '\u00B0');
        defineCharacterEntity("plusmn", '\u00B1');
        defineCharacterEntity("sup2", '\u00B2');
        defineCharacterEntity("sup3", '\u00B3');
        defineCharacterEntity("acute", '\u00B4');
        defineCharacterEntity("micro", '\u00B5');
        defineCharacterEntity("para", '\u00B6');
        defineCharacterEntity("middot", '\u00B7');
        defineCharacterEntity("cedil", '\u00B8');
        defineCharacterEntity("sup1", '\u00B9');
        defineCharacterEntity("ordm", '\u00BA');
        defineCharacterEntity("raquo", '\u00BB');
        defineCharacterEntity("frac14", '\u00BC');
        defineCharacterEntity("frac12", '\u00BD');
        defineCharacterEntity("frac34", '\u00BE');
        defineCharacterEntity("iquest", '\u00BF');
        defineCharacterEntity("Agrave", '\u00C0');
        defineCharacterEntity("Aacute", '\u00C1');
        defineCharacterEntity("Acirc", '\u00C2');
        defineCharacterEntity("Atilde", '\u00C3');
        defineCharacterEntity("Auml", '\u00C4');
        defineCharacterEntity("Aring", '\u00C5');
        defineCharacterEntity("AElig", '\u00C6');
        defineCharacterEntity("Ccedil", '\u00C7');
        defineCharacterEntity("Egrave", '\u00C8');
        defineCharacterEntity("Eacute", '\u00C9');
        defineCharacterEntity("Ecirc", '\u00CA');
        defineCharacterEntity("Euml", '\u00CB');
        defineCharacterEntity("Igrave", '\u00CC');
        defineCharacterEntity("Iacute", '\u00CD');
        defineCharacterEntity("Icirc", '\u00CE');
        defineCharacterEntity("Iuml", '\u00CF');
        defineCharacterEntity("ETH", '\u00D0');
        defineCharacterEntity("Ntilde", '\u00D1');
        defineCharacterEntity("Ograve", '\u00D2');
        defineCharacterEntity("Oacute", '\u00D3');
        defineCharacterEntity("Ocirc", '\u00D4');
        defineCharacterEntity("Otilde", '\u00D5');
        defineCharacterEntity("Ouml", '\u00D6');
        defineCharacterEntity("times", '\u00D7');
        defineCharacterEntity("Oslash", '\u00D8');
        defineCharacterEntity("Ugrave", '\u00D9');
        defineCharacterEntity("Uacute", '\u00DA');
        defineCharacterEntity("Ucirc", '\u00DB');
        defineCharacterEntity("Uuml", '\u00DC');
        defineCharacterEntity("Yacute", '\u00DD');
        defineCharacterEntity("THORN", '\u00DE');
        defineCharacterEntity("szlig", '\u00DF');
        defineCharacterEntity("agrave", '\u00E0');
        defineCharacterEntity("aacute", '\u00E1');
        defineCharacterEntity("acirc", '\u00E2');
        defineCharacterEntity("atilde", '\u00E3');
        defineCharacterEntity("auml", '\u00E4');
        defineCharacterEntity("aring", '\u00E5');
        defineCharacterEntity("aelig", '\u00E6');
        defineCharacterEntity("ccedil", '\u00E7');
        defineCharacterEntity("egrave", '\u00E8');
        defineCharacterEntity("eacute", '\u00E9');
        defineCharacterEntity("ecirc", '\u00EA');
        defineCharacterEntity("euml", '\u00EB');
        defineCharacterEntity("igrave", '\u00EC');
        defineCharacterEntity("iacute", '\u00ED');
        defineCharacterEntity("icirc", '\u00EE');
        defineCharacterEntity("iuml", '\u00EF');
        defineCharacterEntity("eth", '\u00F0');
        defineCharacterEntity("ntilde", '\u00F1');
        defineCharacterEntity("ograve", '\u00F2');
        defineCharacterEntity("oacute", '\u00F3');
        defineCharacterEntity("ocirc", '\u00F4');
        defineCharacterEntity("otilde", '\u00F5');
        defineCharacterEntity("ouml", '\u00F6');
        defineCharacterEntity("divide", '\u00F7');
        defineCharacterEntity("oslash", '\u00F8');
        defineCharacterEntity("ugrave", '\u00F9');
        defineCharacterEntity("uacute", '\u00FA');
        defineCharacterEntity("ucirc", '\u00FB');
        defineCharacterEntity("uuml", '\u00FC');
        defineCharacterEntity("yacute", '\u00FD');
        defineCharacterEntity("thorn", '\u00FE');
        defineCharacterEntity("yuml", '\u00FF');
        defineCharacterEntity("fnof", '\u0192');
        defineCharacterEntity("Alpha", '\u0391');
        defineCharacterEntity("Beta", '\u0392');
        defineCharacterEntity("Gamma", '\u0393');
        defineCharacterEntity("Delta", '\u0394');
        defineCharacterEntity("Epsilon", '\u0395');
        defineCharacterEntity("Zeta", '\u0396');
        defineCharacterEntity("Eta", '\u0397');
        defineCharacterEntity("Theta", '\u0398');
        defineCharacterEntity("Iota", '\u0399');
        defineCharacterEntity("Kappa", '\u039A');
        defineCharacterEntity("Lambda", '\u039B');
        defineCharacterEntity("Mu", '\u039C');
        defineCharacterEntity("Nu", '\u039D');
        defineCharacterEntity("Xi", '\u039E');
        defineCharacterEntity("Omicron", '\u039F');
        defineCharacterEntity("Pi", '\u03A0');
        defineCharacterEntity("Rho", '\u03A1');
        // There is no entry for U+03A2, an unassigned code point, so capital Sigma follows Rho
        // directly.
        defineCharacterEntity("Sigma", '\u03A3');
        defineCharacterEntity("Tau", '\u03A4');
        defineCharacterEntity("Upsilon", '\u03A5');
        defineCharacterEntity("Phi", '\u03A6');
        defineCharacterEntity("Chi", '\u03A7');
        defineCharacterEntity("Psi", '\u03A8');
        defineCharacterEntity("Omega", '\u03A9');
        defineCharacterEntity("alpha", '\u03B1');
        defineCharacterEntity("beta", '\u03B2');
        defineCharacterEntity("gamma", '\u03B3');
        defineCharacterEntity("delta", '\u03B4');
        defineCharacterEntity("epsilon", '\u03B5');
        defineCharacterEntity("zeta", '\u03B6');
        defineCharacterEntity("eta", '\u03B7');
        defineCharacterEntity("theta", '\u03B8');
        defineCharacterEntity("iota", '\u03B9');
        defineCharacterEntity("kappa", '\u03BA');
        defineCharacterEntity("lambda", '\u03BB');
        defineCharacterEntity("mu", '\u03BC');
        defineCharacterEntity("nu", '\u03BD');
        defineCharacterEntity("xi", '\u03BE');
        defineCharacterEntity("omicron", '\u03BF');
        defineCharacterEntity("pi", '\u03C0');
        defineCharacterEntity("rho", '\u03C1');
        // sigmaf is the final-form small sigma U+03C2, a separate character from sigma U+03C3
        // below.
        defineCharacterEntity("sigmaf", '\u03C2');
        defineCharacterEntity("sigma", '\u03C3');
        defineCharacterEntity("tau", '\u03C4');
        defineCharacterEntity("upsilon", '\u03C5');
        defineCharacterEntity("phi", '\u03C6');
        defineCharacterEntity("chi", '\u03C7');
        defineCharacterEntity("psi", '\u03C8');
        defineCharacterEntity("omega", '\u03C9');
        defineCharacterEntity("thetasym", '\u03D1');
        defineCharacterEntity("upsih", '\u03D2');
        defineCharacterEntity("piv", '\u03D6');
        defineCharacterEntity("bull", '\u2022');
        defineCharacterEntity("hellip", '\u2026');
        defineCharacterEntity("prime", '\u2032');
        defineCharacterEntity("Prime", '\u2033');
        defineCharacterEntity("oline", '\u203E');
        defineCharacterEntity("frasl", '\u2044');
        defineCharacterEntity("weierp", '\u2118');
        defineCharacterEntity("image", '\u2111');
        defineCharacterEntity("real", '\u211C');
        defineCharacterEntity("trade", '\u2122');
        defineCharacterEntity("alefsym", '\u2135');
        defineCharacterEntity("larr", '\u2190');
        defineCharacterEntity("uarr", '\u2191');
        defineCharacterEntity("rarr", '\u2192');
        defineCharacterEntity("darr", '\u2193');
        defineCharacterEntity("harr", '\u2194');
        defineCharacterEntity("crarr", '\u21B5');
        defineCharacterEntity("lArr", '\u21D0');
        defineCharacterEntity("uArr", '\u21D1');
        defineCharacterEntity("rArr", '\u21D2');
        defineCharacterEntity("dArr", '\u21D3');
        defineCharacterEntity("hArr", '\u21D4');
        defineCharacterEntity("forall", '\u2200');
        defineCharacterEntity("part", '\u2202');
        defineCharacterEntity("exist", '\u2203');
        defineCharacterEntity("empty", '\u2205');
        defineCharacterEntity("nabla", '\u2207');
        defineCharacterEntity("isin", '\u2208');
        defineCharacterEntity("notin", '\u2209');
        defineCharacterEntity("ni", '\u220B');
        defineCharacterEntity("prod", '\u220F');
        defineCharacterEntity("sum", '\u2211');
        defineCharacterEntity("minus", '\u2212');
        defineCharacterEntity("lowast", '\u2217');
        defineCharacterEntity("radic", '\u221A');
        defineCharacterEntity("prop", '\u221D');
        defineCharacterEntity("infin", '\u221E');
        defineCharacterEntity("ang", '\u2220');
        defineCharacterEntity("and", '\u2227');
        defineCharacterEntity("or", '\u2228');
        defineCharacterEntity("cap", '\u2229');
        defineCharacterEntity("cup", '\u222A');
        defineCharacterEntity("int", '\u222B');
        defineCharacterEntity("there4", '\u2234');
        defineCharacterEntity("sim", '\u223C');
        defineCharacterEntity("cong", '\u2245');
        defineCharacterEntity("asymp", '\u2248');
        defineCharacterEntity("ne", '\u2260');
        defineCharacterEntity("equiv", '\u2261');
        defineCharacterEntity("le", '\u2264');
        defineCharacterEntity("ge", '\u2265');
        defineCharacterEntity("sub", '\u2282');
        defineCharacterEntity("sup", '\u2283');
        defineCharacterEntity("nsub", '\u2284');
        defineCharacterEntity("sube", '\u2286');
        defineCharacterEntity("supe", '\u2287');
        defineCharacterEntity("oplus", '\u2295');
        defineCharacterEntity("otimes", '\u2297');
        defineCharacterEntity("perp", '\u22A5');
        defineCharacterEntity("sdot", '\u22C5');
        defineCharacterEntity("lceil", '\u2308');
        defineCharacterEntity("rceil", '\u2309');
        defineCharacterEntity("lfloor", '\u230A');
        defineCharacterEntity("rfloor", '\u230B');
        defineCharacterEntity("lang", '\u2329');
        defineCharacterEntity("rang", '\u232A');
        defineCharacterEntity("loz", '\u25CA');
        defineCharacterEntity("spades", '\u2660');
        defineCharacterEntity("clubs", '\u2663');
        defineCharacterEntity("hearts", '\u2665');
        defineCharacterEntity("diams", '\u2666');
        // These four resolve to the characters that delimit HTML markup and attribute values, so
        // resolved text can contain raw '"', '&', '<' and '>'. A caller that puts the result back
        // into HTML has to escape them again.
        defineCharacterEntity("quot", '\"');
        defineCharacterEntity("amp", '&');
        defineCharacterEntity("lt", '<');
        defineCharacterEntity("gt", '>');
        defineCharacterEntity("OElig", '\u0152');
        defineCharacterEntity("oelig", '\u0153');
        defineCharacterEntity("Scaron", '\u0160');
        defineCharacterEntity("scaron", '\u0161');
        defineCharacterEntity("Yuml", '\u0178');
        defineCharacterEntity("circ", '\u02C6');
        defineCharacterEntity("tilde", '\u02DC');
        // ensp, emsp and thinsp are space characters of fixed widths, distinct from both U+0020
        // and nbsp.
        defineCharacterEntity("ensp", '\u2002');
        defineCharacterEntity("emsp", '\u2003');
        defineCharacterEntity("thinsp", '\u2009');
        // zwnj, zwj, lrm and rlm resolve to invisible format characters, so the output gains chars
        // that take up no visible space.
        defineCharacterEntity("zwnj", '\u200C');
        defineCharacterEntity("zwj", '\u200D');
        defineCharacterEntity("lrm", '\u200E');
        defineCharacterEntity("rlm", '\u200F');
        defineCharacterEntity("ndash", '\u2013');
        defineCharacterEntity("mdash", '\u2014');
        defineCharacterEntity("lsquo", '\u2018');
        defineCharacterEntity("rsquo", '\u2019');
        defineCharacterEntity("sbquo", '\u201A');
        defineCharacterEntity("ldquo", '\u201C');
        defineCharacterEntity("rdquo", '\u201D');
        defineCharacterEntity("bdquo", '\u201E');
        defineCharacterEntity("dagger", '\u2020');
        defineCharacterEntity("Dagger", '\u2021');
        defineCharacterEntity("permil", '\u2030');
        defineCharacterEntity("lsaquo", '\u2039');
        defineCharacterEntity("rsaquo", '\u203A');
        defineCharacterEntity("euro", '\u20AC');
    }
}
