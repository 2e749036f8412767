package com.taldezo.iam.saml2.infrastructure.request;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpHeaders;

/**
 * Adaptation of a HTTP Servlet Response to the needs of SAML2 responses.
 */
public class Saml2Response extends HttpServletResponseWrapper {

    /**
     * Construct a new {@link Saml2Response} wrapping the underlying {@link HttpServletResponse}.
     * @param response the wrapped response
     */
    public Saml2Response(HttpServletResponse response) {
        super(response);
    }

    /**
     * Determine if the request has been processed by the SAML2 library or not, by checking some of the headers of the
     * response, or if the response is already committed.
     * @return {@code true} if the response was already produced by the SAML2 library, {@code false} otherwise.
     */
    public boolean isHandledBySaml2Library() {
        // Any one signal is enough: a committed response, a Location header, or a text/html
        // content type. A redirect through sendRedirect below sets Location, so it counts as
        // handled.
        return isCommitted() || containsHeader(HttpHeaders.LOCATION) || contentTypeIsTextHtml(getContentType());
    }

    /**
     * Writer for the HTML and SOAP output of the SAML2 library. The response's writer is opened
     * only when the library writes, so a response the library leaves alone can still be written
     * otherwise.
     */
    public PrintWriter libraryWriter() {
        return new PrintWriter(new Writer() {
            @Override
            public void write(char[] buffer, int offset, int length) throws IOException {
                getWriter().write(buffer, offset, length);
            }

            @Override
            public void flush() throws IOException {
                getWriter().flush();
            }

            @Override
            public void close() throws IOException {
                getWriter().close();
            }
        });
    }

    /**
     * The library's HTTP-POST binding forwards to a page, and the end of a forward closes the
     * writer of a wrapped response. The writer is kept open, so the response stays uncommitted
     * like a redirect and the filters after the library still set their headers.
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        return new PrintWriter(super.getWriter()) {
            @Override
            public void close() {
                // the container closes the response at the end of the request
            }
        };
    }

    @Override
    public void sendRedirect(String location) {
        // The wrapped sendRedirect is never called. Only status 302, the Location header and a
        // plain-text content type are set, so the response stays uncommitted. The location is used
        // exactly as given.
        setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
        setHeader(HttpHeaders.LOCATION, location);
        setContentType("text/plain; charset=utf-8");
    }

    /**
     * A null content type gives false. Only the MIME type is compared, ignoring case and
     * parameters, so "TEXT/HTML; charset=utf-8" gives true.
     */
    static boolean contentTypeIsTextHtml(String responseContentType) {
        if (responseContentType == null) {
            return false;
        }
        try {
            var contentType = ContentType.parse(responseContentType);
            return contentType.getMimeType().equalsIgnoreCase(ContentType.TEXT_HTML.getMimeType());
        } catch (UnsupportedCharsetException e) {
            // Return a default value when the charset is invalid
            return false;
        }
    }
}
