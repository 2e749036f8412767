/*
 * Writes one info entry per verified digest through the given ELogger.
 */
package com.taldezo.iam.core.domain.model.http.digest;

import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.elog.api.ELogger;

/**
 * Logs successfully verified digests together with the request body, so that they can be verified again
 * later.
 */
public final class HttpDigestVerificationLogger {

    private final ELogger logger;

    public HttpDigestVerificationLogger(final ELogger logger) {
        this.logger = logger;
    }

    /**
     * Logs at info the algorithm, the base64 digest and the base64 body.
     */
    public void logSuccessfullyVerified(final String algorithm, final String digest, final byte[] body) {
        // The body is base64 encoded so binary content fits into a text log entry. The digest is
        // logged as received, which is already base64.
        logger.info("Digest verification successful:\n"
                + "Algorithm: " + algorithm + "\n"
                + "Digest (base64): " + digest + "\n"
                + "Body (base64): " + Base64Util.encodeToString(body));
    }
}
