/*
 * Sets one fixed HTTP status code on the error response.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl.error;

import com.taldezo.iam.login.app.misc.oneshot.ErrorBehavior;

import jakarta.servlet.http.HttpServletResponse;

public class HTTPStatusCodeErrorBehavior implements ErrorBehavior {

    private final int httpStatusCode;

    public HTTPStatusCodeErrorBehavior(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    @Override
    public void execute(final HttpServletResponse response) {
        // The value is not range-checked, and a later setStatus on the same response overrides it.
        response.setStatus(httpStatusCode);
    }

}
