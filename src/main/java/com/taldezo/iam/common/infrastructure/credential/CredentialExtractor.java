/*
 * Contract for pulling a CredentialInfo out of an HTTP request, with a checked exception for
 * requests that lack the needed credential data.
 */
package com.taldezo.iam.common.infrastructure.credential;

import com.taldezo.iam.common.domain.model.credential.CredentialInfo;

import jakarta.servlet.http.HttpServletRequest;

public interface CredentialExtractor {

    CredentialInfo extract(HttpServletRequest request) throws CredentialExtractorException;

    class CredentialExtractorException extends Exception {

        /**
         * The no-argument form is reachable only from subclasses, and it leaves the message and
         * cause unset.
         */
        protected CredentialExtractorException() {
        }

        public CredentialExtractorException(String message, Throwable cause) {
            super(message, cause);
        }

        public CredentialExtractorException(String message) {
            super(message);
        }

        public CredentialExtractorException(Throwable cause) {
            super(cause);
        }

    }

}
