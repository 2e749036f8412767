/*
 * Supplies the time of the successful authentication as a SAML2 attribute named by the
 * configuration. The instant comes from the flow's SuccessfulAuthenticationTimestamp and is
 * rendered with the configured FastDateFormat when one is set, otherwise as epoch milliseconds; a
 * missing timestamp throws instead of giving an empty result.
 */
package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.domain.model.session.SuccessfulAuthenticationTimestamp;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.AuthenticationInstantAttributeConfig;
import com.taldezo.iam.saml2.domain.model.assertion.FlowSaml2Attribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Base implementation for {@link Saml2AttributeProvider}. Adds the instant of the successful authentication as
 * SAML2 attribute for the SP to use, either formatted with the configured format or as epoch milliseconds.
 *
 * @see AuthenticationInstantAttributeConfig
 */
@LogicForConfig(AuthenticationInstantAttributeConfig.class)
public class Saml2AuthenticationInstantAttributeImpl implements Saml2AttributeProvider {

    private final AuthenticationInstantAttributeConfig config;
    private final Provider<Optional<SuccessfulAuthenticationTimestamp>> authenticationTimestamp;

    @Inject
    public Saml2AuthenticationInstantAttributeImpl(
            AuthenticationInstantAttributeConfig config,
            Provider<Optional<SuccessfulAuthenticationTimestamp>> authenticationTimestamp) {
        this.config = config;
        this.authenticationTimestamp = authenticationTimestamp;
    }

    @Override
    public Optional<FlowSaml2Attribute> getAttribute() {
        // The returned Optional is always present, since getAuthenticationInstant either returns
        // an instant or throws FailureException.
        return Optional.of(new FlowSaml2Attribute(
                config.getSamlAttributeName(),
                formatAuthenticationInstant(getAuthenticationInstant()),
                config.getNameFormat()));
    }

    private Instant getAuthenticationInstant() {
        return authenticationTimestamp.get()
                .orElseThrow(() -> new FailureException("No SuccessfulAuthenticationTimestamp available"))
                .getAuthenticationTime();
    }

    private String formatAuthenticationInstant(Instant instant) {
        Optional<FastDateFormat> dateAndTimeFormat = config.getDateAndTimeFormat();
        if (dateAndTimeFormat.isPresent()) {
            // Date.from converts to the legacy Date type that FastDateFormat formats; it throws
            // IllegalArgumentException for instants outside the range Date can hold.
            return dateAndTimeFormat.get().format(Date.from(instant));
        }
        // Without a format the value is epoch milliseconds, e.g. one second after the epoch
        // becomes "1000"; toEpochMilli throws ArithmeticException if the result overflows a long.
        return Long.toString(instant.toEpochMilli());
    }

}
