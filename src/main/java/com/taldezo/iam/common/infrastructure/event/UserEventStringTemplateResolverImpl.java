/*
 * Fills a string template with values taken from a domain event. The event's value map is obtained
 * from a provider and passed through the caller's encoder, and the result replaces placeholders
 * using the default locale. Formatter errors are rethrown as FailureException, so callers handle a
 * single exception type.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.infrastructure.event.DomainEventValuesProvider;
import com.taldezo.iam.common.domain.model.encoder.ValueMapEncoder;
import com.taldezo.iam.common.domain.service.event.UserEventStringTemplateResolver;
import com.taldezo.iam.core.misc.format.ExtendedMessageFormatReplacer;
import com.taldezo.iam.core.misc.format.FormatterException;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Locale;
import java.util.Map;

import lombok.Builder;

@Builder
public final class UserEventStringTemplateResolverImpl implements UserEventStringTemplateResolver {

    private final Provider<DomainEventValuesProvider> valueMapProvider;

    @Inject
    public UserEventStringTemplateResolverImpl(Provider<DomainEventValuesProvider> valueMapProvider) {
        this.valueMapProvider = valueMapProvider;
    }

    @Override
    public String resolveTemplate(DomainEvent event, String template, ValueMapEncoder encoder) {
        // Values are encoded before substitution, so the encoder decides how each value appears in
        // the final string.
        return replacePlaceholders(template, createValues(event, encoder));
    }

    private Map<String, Object> createValues(DomainEvent event, ValueMapEncoder encoder) {
        return encoder.encodeValues(valueMapProvider.get().provideValueMapForEvent(event));
    }

    private static String replacePlaceholders(String template, Map<String, Object> variables) {
        try {
            // Locale.getDefault() is read on every call, so the JVM default locale at that moment
            // drives any locale-sensitive formatting.
            return ExtendedMessageFormatReplacer.replacePlaceholders(template, variables, Locale.getDefault());
        } catch (FormatterException e) {
            // The original exception is kept as the cause, and its message is appended to the new
            // one.
            throw new FailureException("Failed to format template: " + e.getMessage(), e);
        }
    }
}
