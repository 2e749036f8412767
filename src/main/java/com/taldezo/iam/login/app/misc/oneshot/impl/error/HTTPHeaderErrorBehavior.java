/*
 * Adds each configured header to the error response, in list order.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl.error;

import com.taldezo.iam.login.app.misc.configuration.oneshot.HTTPHeader;
import com.taldezo.iam.login.app.misc.oneshot.ErrorBehavior;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

public class HTTPHeaderErrorBehavior implements ErrorBehavior {

    private final List<HTTPHeader> headers;

    public HTTPHeaderErrorBehavior(List<HTTPHeader> headers) {
        this.headers = headers;
    }

    @Override
    public void execute(final HttpServletResponse response) {
        for (HTTPHeader header : headers) {
            // addHeader appends rather than replaces, so two entries with the same name yield
            // repeated headers.
            response.addHeader(header.getName(), header.getValue());
        }
    }

}
