/*
 * Escapes text for HTML one character at a time and encodes it for URLs through URLEncoder. Both
 * are done by one shared instance that holds no state.
 */
package com.calvodex.servicedesk.security;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Encodes text for safe output into HTML and URLs. */
public class XSSEncoder {

    private static final XSSEncoder INSTANCE = new XSSEncoder();

    private XSSEncoder() {
    }

    public static XSSEncoder getInstance() {
        return INSTANCE;
    }

    /** The text with &amp;, &lt;, &gt;, quotes and / as character references; null stays null. */
    public String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        // Sized with some extra room, since every escaped character makes the output longer.
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each special character maps to a fixed reference, so a<b & "c" becomes a&lt;b &amp;
            // &quot;c&quot;. All other characters, non-ASCII ones included, are copied unchanged.
            switch (c) {
                case '&': out.append("&amp;"); break; //No I18N
                case '<': out.append("&lt;"); break; //No I18N
                case '>': out.append("&gt;"); break; //No I18N
                case '"': out.append("&quot;"); break; //No I18N
                case '\'': out.append("&#x27;"); break; //No I18N
                case '/': out.append("&#x2F;"); break; //No I18N
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** The text URL-encoded (UTF-8); null stays null. */
    public String encodeURL(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Uses form encoding, so spaces become "+", not "%20": "a b/c" gives "a+b%2Fc".
            return URLEncoder.encode(text, StandardCharsets.UTF_8.name());
        } catch (java.io.UnsupportedEncodingException e) {
            // Not reached in practice, as every Java runtime supports UTF-8; the checked exception
            // only has to be turned unchecked.
            throw new IllegalStateException(e);
        }
    }
}
