/*
 * Builds a single sign-on credential from a ticket carried in one configured request header.
 * extract runs fixed steps: read the header, optionally rewrite its value with a regex, decode it,
 * reject an expired ticket, then read the username, the selected attributes and the roles. Each
 * failing step throws its own CredentialExtractorException subclass, so a missing header, a
 * decoding error, an expired ticket, an unknown username and a multi-valued attribute can be told
 * apart. Instances come from the builder, and Lombok's @NonNull makes it reject null for every
 * field.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.common.domain.model.credential.CredentialInfo;
import com.taldezo.iam.common.infrastructure.credential.CredentialExtractor;
import com.taldezo.iam.core.misc.authen.credential.SingleSignOnCredential;
import com.taldezo.iam.core.misc.impl.authen.credential.SingleSignOnCredentialImpl;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.misc.LogTypes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link CredentialExtractor} that extracts single sign on information from a ticket
 * supplied in the header of a request.
 *
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class HeaderTicketExtractor
        implements CredentialExtractor
{
    private static final ELogger LOG = ELoggerFactory.getLogger(HeaderTicketExtractor.class);

    private final @NonNull TicketDecoder decoder;
    private final @NonNull String headerName;
    private final @NonNull String usernameKey;
    private final @NonNull String rolesKey;
    private final @NonNull String urlEncodingScheme;
    private final @NonNull ImmutableList<String> attributeNames;
    /**
     * When present, the pattern must match the whole header value before the replacement is
     * applied, and headerValueConversionReplacement must then be present too.
     */
    private final @NonNull Optional<Pattern> headerValueConversionPattern;
    private final @NonNull Optional<String> headerValueConversionReplacement;


    @Override
    public CredentialInfo extract(HttpServletRequest request) throws CredentialExtractorException {
        SingleSignOnCredential credential = extractCredential(request);
        // The credential's username is also used as the name of the CredentialInfo.
        return new CredentialInfo(credential, credential.getUserName());
    }

    private SingleSignOnCredential extractCredential(HttpServletRequest request) throws CredentialExtractorException {
        String headerValue = request.getHeader(headerName);

        // A missing header, an empty one and a whitespace-only one are all rejected the same way.
        if (StringUtils.isBlank(headerValue)) {
            LOG.info("Header " + headerName + " does not exist or is empty.");
            throw new NoHeaderException();
        }

        String transformedHeaderValue = transformHeaderValue(headerValue);

        Ticket ticket = extractTicket(transformedHeaderValue);

        // Expiry is checked before any value is read, so an expired ticket never produces a
        // credential even if its username is valid.
        checkTicketValidity(ticket);

        return new SingleSignOnCredentialImpl(username(ticket), attributes(ticket), roles(ticket));
    }

    private String transformHeaderValue(String headerValue) {
        // Rewriting happens only when the pattern matches the entire value; with pattern "Bearer
        // (.*)" and replacement "$1", "Bearer abc" becomes "abc", while "xBearer abc" passes
        // through unchanged. A matching value with no replacement configured throws
        // IllegalStateException.
        return headerValueConversionPattern.map(p -> p.matcher(headerValue))
                .filter(Matcher::matches)
                .map(m -> m.replaceAll(headerValueConversionReplacement.orElseThrow(() -> new IllegalStateException("Expected a replacement pattern!"))))
                .orElse(headerValue);
    }

    private Ticket extractTicket(String headerValue) throws DecodingException {
        try {
            return decoder.decode(headerValue, urlEncodingScheme);
        } catch (TicketEncodingException e) {
            throw new DecodingException(e);
        }
    }

    private void checkTicketValidity(Ticket ticket) throws TicketExpiredException {
        if (ticket.hasTicketExpired()) {
            LOG.info("Ticket expired at " + ticket.getExpiryDate());
            throw new TicketExpiredException();
        }
    }

    private String username(Ticket ticket) throws UsernameIsUnknown {
        KeyMultiValue usernameValue = ticket.getValueForName(usernameKey);
        // The username key must hold exactly one value: a missing key, zero values or two or more
        // values all end in UsernameIsUnknown.
        if (usernameValue == null || usernameValue.getNumberOfValues() != 1) {
            throw new UsernameIsUnknown();
        }

        return usernameValue.getFirstValue();
    }

    private Map<String, Object> attributes(Ticket ticket) throws AttributeValueNotUnique {
        Map<String, Object> attributes = Maps.newHashMap();
        // Only the configured attribute names are copied. Absent or empty keys are skipped, but
        // one multi-valued key aborts the whole extraction.
        for (String attributeName : attributeNames) {
            entry(ticket, attributeName).ifPresent(v -> attributes.put(attributeName, v));
        }
        return attributes;
    }

    /**
     * Returns the value for the given key from the given {@link Ticket} assuming it has only one value
     * or an {@link Optional#empty} if the key does not exist or has no values. Throws an
     * {@link AttributeValueNotUnique} if the mapping for the given key exists but contains more than one value.
     */
    private static Optional<String> entry(Ticket ticket, String attributeName) throws AttributeValueNotUnique
    {
        KeyMultiValue entry = ticket.getValueForName(attributeName);

        if (entry == null) {
            LOG.debug("No values found for key " + attributeName);
            return Optional.empty();
        } else if (entry.getNumberOfValues() == 0) {
            LOG.debug("Found no values for key " + attributeName + " but there is still an entry.");
            return Optional.empty();
        } else if (entry.getNumberOfValues() > 1) {
            LOG.error(LogTypes.AIRLOCK_ONESHOT, "Found " + entry.getNumberOfValues() + " values for key " + attributeName + ". However multivalues are not allowed.");
            throw new AttributeValueNotUnique(attributeName);
        }

        LOG.debug("Found value " + entry.getFirstValue() + " for key " + attributeName);
        // ofNullable treats a single null value the same as an absent key.
        return Optional.ofNullable(entry.getFirstValue());
    }

    private List<String> roles(Ticket ticket) {
        KeyMultiValue rolesValues = ticket.getValueForName(rolesKey);
        // A missing roles key yields an empty list rather than an error; otherwise the values from
        // getValues are wrapped with List.of, and both results are unmodifiable.
        return rolesValues == null ? List.of() : List.of(rolesValues.getValues());
    }


    /**
     * The exception classes are package-private so tests can assert which step failed.
     */
    @VisibleForTesting
    static final class NoHeaderException extends CredentialExtractorException {
        public NoHeaderException() {
            super("The configured header was not found.");
        }
    }

    @VisibleForTesting
    static final class DecodingException extends CredentialExtractorException {
        public DecodingException(Throwable cause) {
            // The cause's message is copied into this message, so the decoder's reason shows up
            // without reading the cause.
            super("The ticket could not be decoded: " + cause.getMessage(), cause);
        }
    }

    @VisibleForTesting
    static final class TicketExpiredException extends CredentialExtractorException {
        public TicketExpiredException() {
            super("The supplied ticket is not valid anymore.");
        }
    }

    @VisibleForTesting
    static final class UsernameIsUnknown extends CredentialExtractorException {
        public UsernameIsUnknown() {
            super("The username is unknown because it could not be extracted");
        }
    }

    /**
     * Thrown from entry when an attribute key holds more than one value; the key name is placed in
     * the message.
     */
    @VisibleForTesting
    static final class AttributeValueNotUnique extends CredentialExtractorException {
        public AttributeValueNotUnique(String key) {
            super("The requested attribute key " + key + " does not exist in the ticket.");
        }
    }

}
