/*
 * Builds the URI that an email points to so its recipient can resume a flow with a continuation
 * token. Each call reads the step settings and the current locale through their providers, so
 * values are looked up per call rather than fixed when the object is constructed. When the
 * settings carry a continuation URL template, its placeholders are filled with the target flow id,
 * the token and the language. Otherwise a link into the single-page app's flow-selection path is
 * built from the external IAM base URI.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.continuation;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.core.misc.format.ExtendedMessageFormatReplacer;
import com.taldezo.iam.core.misc.format.FormatterException;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationToken;
import com.taldezo.iam.flow.shared.domain.model.step.continuation.EmailContinuationLinkFactory;
import com.taldezo.iam.flow.shared.domain.model.step.continuation.SendEmailLinkStepSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Map;

/**
 * Implementation of the {@link EmailContinuationLinkFactory}.
 */
public final class EmailContinuationLinkFactoryImpl implements EmailContinuationLinkFactory {

    private final Provider<SendEmailLinkStepSettings> settings;
    private final Provider<CurrentLocale> locale;

    @Inject
    public EmailContinuationLinkFactoryImpl(Provider<SendEmailLinkStepSettings> settings,
            Provider<CurrentLocale> locale) {
        this.settings = settings;
        this.locale = locale;
    }

    /**
     * Creates either a custom or the SPA link to continuation.
     */
    @Override
    public URI createLink(FlowContinuationToken token) {
        // A present continuationUrl() means the template wins; orElseGet defers the fallback, so
        // the SPA link is only built when no template is configured.
        return settings.get()
                .continuationUrl()
                .map(url -> buildCustomUrl(url, token))
                .orElseGet(() -> spaSelfServiceFlowSelectUrl(token));
    }

    private URI buildCustomUrl(String urlTemplate, FlowContinuationToken token) {
        // Map.of rejects null values, so a null flow id, token or language throws
        // NullPointerException here, before any formatting happens.
        final Map<String, Object> paramMap = Map.of(
                "flowId", settings.get().targetFlowId().getFlowId(),
                "token", token.token(),
                "language", locale.get().getLanguage()
        );
        try {
            // URI.create throws IllegalArgumentException if the filled-in template is not a valid
            // URI, and that exception is not caught by the block below.
            return URI.create(ExtendedMessageFormatReplacer.replacePlaceholders(urlTemplate, paramMap, locale.get().get()));
        } catch (FormatterException e) {
            // Only formatter errors are wrapped, turning a bad template into a FailureException
            // that keeps the original cause.
            throw new FailureException("Could not create email link because of a formatting error", e);
        }
    }

    private URI spaSelfServiceFlowSelectUrl(FlowContinuationToken token) {
        // Each path() call appends a segment, so a base ending in /iam with flow id reg yields
        // .../iam/ui/app/self-service/select/flow/reg?lang=de&token=<token>.
        return UriBuilder.fromUri(settings.get().iamExternalBaseUri())
                .path("ui/app/self-service/select/flow")
                .path(settings.get().targetFlowId().getFlowId())
                .queryParam("lang", locale.get().getLanguage())
                .queryParam("token", token.token())
                .build();
    }
}
