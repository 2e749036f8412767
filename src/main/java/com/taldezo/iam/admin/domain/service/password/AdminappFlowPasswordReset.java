/*
 * Issues a password reset link by email. It creates a random token, stores its hash with an expiry
 * for the configured target flow, and fills the token, flow id and language into the configured
 * URL pattern. It then merges the link into the user's context data and translates the subject and
 * body from resource keys. The stored entry is written before any sending is tried. A false result
 * means no email went out, either because the recipient is blank or invalid or because delivery
 * failed.
 */
package com.taldezo.iam.admin.domain.service.password;

import com.taldezo.iam.admin.application.configuration.password.AdminappFlowPasswordResetConfig;
import com.taldezo.iam.admin.domain.model.token.password.AdminappFlowContinuationTokenRepository;
import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.core.domain.service.password.AdminappPasswordResetService;
import com.taldezo.iam.core.misc.format.ExtendedMessageFormatReplacer;
import com.taldezo.iam.core.misc.format.FormatterException;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;
import com.taldezo.iam.core.misc.impl.email.HtmlEscapingUtil;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationInformation;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationToken;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;

import static com.taldezo.iam.elog.api.LogTypes.SERVER_INFO_SYS;
import static org.apache.commons.lang3.StringUtils.isBlank;

/**
 * This service sends an email with a link to an administration app flow. This flow can be used to reset the
 * password of the affected user.
 * <p>
 * The link contains a random continuation token whose hash is stored as {@link FlowContinuationInformation}
 * for the configured target flow.
 */
@AllArgsConstructor(onConstructor_ = @SuppressFBWarnings(justification = "generated code"))
public final class AdminappFlowPasswordReset implements AdminappPasswordResetService {

    private static final ELogger LOG = ELoggerFactory.getLogger(AdminappFlowPasswordReset.class);
    /**
     * These three names are placeholders that createLink fills into the configured reset URL. LINK
     * is instead the template key under which the finished link is passed to the email texts.
     */
    private static final String TOKEN_VARIABLE = "token";
    private static final String FLOW_ID_VARIABLE = "flowId";
    private static final String LANGUAGE_VARIABLE = "language";
    private static final String LINK_VARIABLE = "LINK";

    private final AdminappFlowPasswordResetConfig config;

    private final AdminappFlowContinuationTokenRepository repository;

    private final StringResourceProvider stringResourceProvider;

    @Override
    public boolean requestTokenFromAdminapp(AuthUserBean user, UserId userId, Locale correspondenceLanguage) {
        // The token is persisted before the recipient is checked, so a stored, unused entry
        // remains even when false is returned.
        FlowContinuationToken token = FlowContinuationToken.createRandomFlowContinuationToken();
        FlowContinuationInformation information = createInformation(userId, token);
        repository.insert(information);
        URI link = createLink(token, correspondenceLanguage);

        Map<String, Object> data = createDataMap(user, link);
        return sendEmail(data, correspondenceLanguage);
    }

    private static Map<String, Object> createDataMap(AuthUserBean user, URI link) {
        // Copies the user's context data so adding LINK leaves the user's own map unchanged; an
        // existing context key named LINK is overwritten.
        Map<String, Object> data = new HashMap<>(user.getContextData());
        data.put(LINK_VARIABLE, link.toASCIIString());
        return data;
    }

    private boolean sendEmail(Map<String, Object> data, Locale language) {
        Optional<EmailAddress> recipient = determineRecpipient(data);
        if (recipient.isEmpty()) {
            return false;
        }

        // Values are escaped only when HTML sending and value escaping are both enabled. The
        // subject is translated from the unescaped data, and only the body uses the sanitized map.
        Map<String, Object> sanitizedData = HtmlEscapingUtil.sanitize(data, config.isSendAsHtml() && config.isEscapeHtmlValues());
        String subject = translate(config.getSubjectResourceKey(), data, language);
        String body = translate(config.getBodyResourceKey(), sanitizedData, language);

        try {
            config.getEmailService().sendEmail(recipient.get(), subject, body, config.isSendAsHtml());
            return true;
        }
        catch (EmailServiceException e) {
            LOG.warn(SERVER_INFO_SYS, "Failed to send password reset email: " + e.getMessage());
            return false;
        }
    }

    private Optional<EmailAddress> determineRecpipient(Map<String, Object> data) {
        // The address is read from the context data under the configured name. The value must be a
        // String or absent, since any other type fails the cast.
        String address = (String) data.get(config.getRecipientAddress().getContextDataName());
        if (isBlank(address)) {
            LOG.info("No email address available");
            return Optional.empty();
        }
        Optional<EmailAddress> recipient = EmailAddress.emailAddress(address);
        if (recipient.isEmpty()) {
            LOG.info("Not a valid email address: " + address);
        }
        return recipient;
    }

    /**
     * A missing translation aborts the whole request instead of sending an email with empty text.
     */
    private String translate(String resourceKey, Map<String, Object> data, Locale language) {
        return stringResourceProvider.translateResourceKey(language, resourceKey, data)
                .orElseThrow(() -> new FailureException("Could not translate key " + resourceKey));
    }

    private URI createLink(FlowContinuationToken token, Locale locale) {
        // The link carries the raw token, while only its hash is stored. For a German locale the
        // language placeholder receives "de".
        Map<String, Object> paramMap = Map.of(
                FLOW_ID_VARIABLE, config.getTargetFlowId().getId(),
                TOKEN_VARIABLE, token.token(),
                LANGUAGE_VARIABLE, locale.getLanguage()
        );
        try {
            return URI.create(ExtendedMessageFormatReplacer.replacePlaceholders(config.getPasswordResetUrl(), paramMap, locale));
        } catch (FormatterException e) {
            throw new FailureException("Could not create email link because of a formatting error", e);
        }
    }

    private FlowContinuationInformation createInformation(UserId userId, FlowContinuationToken token) {
        // The expiry is taken from a fresh now() plus the configured validity duration. The entry
        // is bound to the user, the target flow id and the default configuration context.
        return new FlowContinuationInformation(token.hash(), userId, config.getTargetFlowId().getId(),
                Instant.now(), Instant.now().plus(config.getTokenValidityDuration()), ConfigurationContext.defaultContext()
        );
    }
}
