/*
 * Accepts or rejects a redirect URI, returning either valid or a single INVALID_VALUE error keyed
 * to "redirect_uris". The checks run in order: a relative URI is rejected, https passes, http to
 * localhost passes, and any non-http scheme passes. Only plain http to a host other than localhost
 * reaches the final rejection.
 */
package com.taldezo.iam.techclientreg.application.service.oauth2;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;

import java.net.URI;

import org.apache.commons.lang3.Strings;

/**
 * Validates a redirect_uri: it must be absolute and either use https, use http pointing to localhost, or use an
 * application-specific (non-http) scheme.
 * <ul>
 * <li>https://tools.ietf.org/html/rfc6749#section-3.1.2</li>
 * <li>https://tools.ietf.org/html/rfc3986#section-4.3</li>
 * </ul>
 */
public final class RedirectUriValidator implements Validator<URI> {

    private static final ELogger LOG = ELoggerFactory.getLogger(RedirectUriValidator.class);

    @Inject
    public RedirectUriValidator() {
    }

    @Override
    public ValidationResult validate(URI uri) {
        if (!uri.isAbsolute()) {
            LOG.info("Rejecting redirect URI " + LogUtil.logSafeQuote(uri) +
                    " because it is not absolute.");
            return ValidationResult.singleError("redirect_uris",
                    GenericError.INVALID_VALUE);
        }

        String scheme = uri.getScheme();

        if (Strings.CI.equals(scheme, "https")) {
            return ValidationResult.valid();
        }

        String host = uri.getHost();

        if (Strings.CI.equals(scheme, "http") && Strings.CS.equals(host, "localhost")) {
            return ValidationResult.valid();
        }

        // An http URI gets here only when its host is not localhost, so this branch passes only
        // non-http schemes such as "myapp:/cb".
        if (!Strings.CI.equals(scheme, "http")) {
            // trust application specific scheme. Must at least be absolute - is implied by first check.
            return ValidationResult.valid();
        }

        LOG.info("Rejecting redirect URI " + LogUtil.logSafeQuote(uri) +
                " because it doesn't fulfill the security criteria of the RFC (is either not absolute or not https," +
                " not http on localhost nor using an application-specific URL).");
        return ValidationResult.singleError("redirect_uris",
                GenericError.INVALID_VALUE);
    }
}
