/*
 * Models the OpenID Connect email claim as a StringClaim named email. Instances come only from the
 * emailClaim factory, which validates the address first, so every EmailClaim holds a value that
 * the default validator accepted.
 */
package com.taldezo.iam.oauth2.domain.model.claims.openid.standard;

import com.taldezo.iam.common.domain.model.claims.StringClaim;
import com.taldezo.iam.common.domain.service.email.validation.EmailAddressValidator;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.Optional;

/**
 * OpenID connect standard claim
 * <pre>
 *     email
 * </pre>
 */
public final class EmailClaim extends StringClaim {

    private static final ELogger LOG = ELoggerFactory.getLogger(EmailClaim.class);

    public static final String EMAIL_CLAIM_NAME = "email";

    /**
     * Creates an email claim if the value is a valid email address, otherwise no claim will be created.
     *
     * @param email the email address. Claim name is {@value EMAIL_CLAIM_NAME}
     */
    public static Optional<EmailClaim> emailClaim(String email) {
        // Invalid input gives an empty Optional instead of an exception, and the log line leaves
        // the rejected value out.
        if (!EmailAddressValidator.defaultEmailAddressValidator().validate(email).isValid()) {
            LOG.info("Unable to create email claim. Value is not a valid email address.");
            return Optional.empty();
        }
        return Optional.of(new EmailClaim(email));
    }

    private EmailClaim(String email) {
        super(EMAIL_CLAIM_NAME, email);
    }
}
