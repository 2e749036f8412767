/*
 * Base failure for an outside service that cannot be reached, carrying its URI. Lombok's @NonNull
 * makes both constructors throw on a null URI, so getLogSafeUri can always read it. Subclasses
 * only name the kind of service.
 */
package com.taldezo.iam.common.api.domain.model.exception;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.net.URI;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.Strings;

@Getter
public class ExternalServiceUnavailableException extends FailureException {

    private final URI serviceUri;

    public ExternalServiceUnavailableException(final String message, @NonNull final URI serviceUri) {
        super(message);
        this.serviceUri = serviceUri;
    }

    public ExternalServiceUnavailableException(final String message, @NonNull final URI serviceUri, final Throwable cause) {
        super(message, cause);
        this.serviceUri = serviceUri;
    }

    public String getLogSafeUri() {
        // strips the path, a trailing slash and a leading "//" from the uri
        final String serviceUriWithoutPath = Strings.CS.removeEnd(serviceUri.toASCIIString(), serviceUri.getPath());
        final String normalizedUri = Strings.CS.removeEnd(serviceUriWithoutPath, "/");
        return Strings.CS.removeStart(normalizedUri, "//");
    }

}
