/*
 * Replaces each reference that ENTITY finds with the character it stands for. Named references are
 * looked up in a table the static block builds once, and numeric ones are parsed in decimal or
 * hex. Anything that does not resolve to a valid code point is copied through unchanged.
 */
package net.elnolor.replica.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes HTML character references: named ones (the HTML 4 Latin-1 set plus the common
 * typographic ones) and numeric ones (&#233; and &#xE9;). Unknown or invalid references are left
 * as they are.
 */
public class HTMLEntities {
    /**
     * A named reference must start with a letter, a numeric one needs at least one digit, and the
     * semicolon is required, so "&#;" and "&#x;" never match and stay as text.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[A-Za-z][A-Za-z0-9]*);");
    private static final Map<String, Integer> NAMED = new HashMap<>();

    static {
        // The names must stay in code point order with no gaps, because each one's code is 160
        // plus its position: nbsp gives 160, and copy, tenth in the list, gives 169.
        String[] latin1 = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr "
                + "deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest "
                + "Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml "
                + "ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig "
                + "agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml "
                + "eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml").split(" ");
        for (int i = 0; i < latin1.length; i++) {
            NAMED.put(latin1[i], 160 + i);
        }
        // Read as name and code pairs, so the list must keep an even length.
        String[] others = ("quot 34 amp 38 apos 39 lt 60 gt 62 OElig 338 oelig 339 Scaron 352 scaron 353 Yuml 376 "
                + "fnof 402 circ 710 tilde 732 ensp 8194 emsp 8195 thinsp 8201 zwnj 8204 zwj 8205 lrm 8206 rlm 8207 "
                + "ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 rdquo 8221 bdquo 8222 "
                + "dagger 8224 Dagger 8225 bull 8226 hellip 8230 permil 8240 prime 8242 Prime 8243 lsaquo 8249 "
                + "rsaquo 8250 oline 8254 frasl 8260 euro 8364 trade 8482 larr 8592 uarr 8593 rarr 8594 darr 8595 "
                + "minus 8722").split(" ");
        for (int i = 0; i < others.length; i += 2) {
            NAMED.put(others[i], Integer.valueOf(others[i + 1]));
        }
    }

    public static String unhtmlentities(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer(s.length());
        while (m.find()) {
            String ref = m.group(1);
            Integer code;
            if (ref.charAt(0) != '#') {
                code = NAMED.get(ref);
            } else {
                try {
                    boolean hex = ref.length() > 1 && (ref.charAt(1) == 'x' || ref.charAt(1) == 'X');
                    // For "&#xE9;" the hex branch parses "E9" to 233. A number too long for an int
                    // throws and is left as written.
                    code = hex ? Integer.valueOf(ref.substring(2), 16) : Integer.valueOf(ref.substring(1));
                } catch (NumberFormatException e) {
                    code = null;
                }
                // A value past the Unicode range, such as 1114112, is also left as written.
                if (code != null && !Character.isValidCodePoint(code)) {
                    code = null;
                }
            }
            String replacement = code == null ? m.group() : new String(Character.toChars(code));
            // quoteReplacement stops a decoded "$" (&#36;) or backslash (&#92;) from being read as
            // a group reference or an escape.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
