/*
 * Parses every Cookie header of a request into Tomcat's ServerCookies, while Set-Cookie output
 * goes through a delegated RFC 6265 processor. The two setters widen where a value may end; both
 * default to false and must be set before parsing starts. Names and values are stored as UTF-8
 * bytes.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy.util.inlined;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.tomcat.util.buf.MessageBytes;
import org.apache.tomcat.util.http.CookieProcessorBase;
import org.apache.tomcat.util.http.MimeHeaders;
import org.apache.tomcat.util.http.Rfc6265CookieProcessor;
import org.apache.tomcat.util.http.ServerCookie;
import org.apache.tomcat.util.http.ServerCookies;

/**
 * The lenient cookie parsing of version 0 (Netscape) cookies that Tomcat no longer ships: cookies are
 * separated by ';' or ',', a value may be quoted, and by default a value ends at '=' and at the
 * HTTP separators. Headers are written as RFC 6265 cookies.
 */
public class LegacyCookieProcessor extends CookieProcessorBase {

    private static final String HTTP_SEPARATORS = "()<>@,;:\\\"/[]?={} \t";

    private final Rfc6265CookieProcessor generator = new Rfc6265CookieProcessor();
    private boolean allowEqualsInValue;
    private boolean allowHttpSepsInV0;

    public void setAllowEqualsInValue(boolean allowEqualsInValue) {
        this.allowEqualsInValue = allowEqualsInValue;
    }

    public void setAllowHttpSepsInV0(boolean allowHttpSepsInV0) {
        this.allowHttpSepsInV0 = allowHttpSepsInV0;
    }

    @Override
    public Charset getCharset() {
        return StandardCharsets.UTF_8;
    }

    @Override
    public void parseCookieHeader(MimeHeaders headers, ServerCookies serverCookies) {
        // A request may carry several Cookie headers. Each index that is found becomes the start
        // point for the next search.
        int pos = headers.findHeader("Cookie", 0);
        while (pos >= 0) {
            MessageBytes header = headers.getValue(pos);
            if (header != null && !header.isNull()) {
                parse(header.toString(), serverCookies);
            }
            pos = headers.findHeader("Cookie", pos + 1);
        }
    }

    private void parse(String header, ServerCookies serverCookies) {
        // Splitting happens before quotes are examined. So a="x,y" yields a cookie a with an empty
        // value, because the lone quote is a separator, and a second cookie named y" with no
        // value.
        for (String pair : header.split("[;,]")) {
            int eq = pair.indexOf('=');
            String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
            // Attributes of the old syntax, such as $Path or $Version, start with '$' and are
            // dropped, as are empty pairs.
            if (name.isEmpty() || name.startsWith("$")) {
                continue;
            }
            String value = eq < 0 ? "" : value(pair.substring(eq + 1).trim());
            ServerCookie cookie = serverCookies.addCookie();
            // A null cookie stops parsing of the current header, but later Cookie headers are
            // still parsed.
            if (cookie == null) {
                return;
            }
            byte[] nameBytes = name.getBytes(getCharset());
            byte[] valueBytes = value.getBytes(getCharset());
            cookie.getName().setBytes(nameBytes, 0, nameBytes.length);
            cookie.getValue().setBytes(valueBytes, 0, valueBytes.length);
        }
    }

    private String value(String raw) {
        // A value that is fully quoted loses only its outer quotes and keeps everything inside,
        // separators included.
        if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) {
            return raw.substring(1, raw.length() - 1);
        }
        // Otherwise the value runs up to the first character that ends it. With both flags false,
        // "abc=def" yields abc and "a b" yields a.
        int end = 0;
        while (end < raw.length() && !endsValue(raw.charAt(end))) {
            end++;
        }
        return raw.substring(0, end);
    }

    private boolean endsValue(char c) {
        // '=' is also an HTTP separator, so it is checked first and only allowEqualsInValue
        // decides it. With allowHttpSepsInV0 true and allowEqualsInValue false, '=' still ends the
        // value.
        if (c == '=') {
            return !allowEqualsInValue;
        }
        return !allowHttpSepsInV0 && HTTP_SEPARATORS.indexOf(c) >= 0;
    }

    @Override
    public String generateHeader(Cookie cookie, HttpServletRequest request) {
        // Output ignores the legacy flags; the delegate always writes cookies in RFC 6265 form.
        return generator.generateHeader(cookie, request);
    }
}
