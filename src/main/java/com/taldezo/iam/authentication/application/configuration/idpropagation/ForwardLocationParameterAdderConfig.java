/*
 * Configures a response adder that names the query parameter under which the ticket string is
 * appended to the redirect URL used after authentication. It only holds data, and Lombok supplies
 * its getters, builder and constructors.
 */
package com.taldezo.iam.authentication.application.configuration.idpropagation;

import com.taldezo.iam.authentication.api.application.configuration.idpropagation.ResponseAdderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The "sso" default lives only in the annotation. The builder and the no-args constructor leave
 * ticketParameterName null unless it is set.
 */
@Plugin(
    displayName = "Forward Location Parameter Adder",
    description = "<p>Appends the ticket string as a query parameter to the URL to which the Loginapp UI redirects the user upon\n" +
            "successful completion of an authentication flow.</p>\n" +
            "<p>Multiple 'Forward Location Parameter Adder' can be configured, all will be evaluated by the Loginapp UI.</p>\n" +
            "<p>This plugin only works in combination with the IAM Loginapp UI.</p>"
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class ForwardLocationParameterAdderConfig implements ResponseAdderConfig {

    /**
     * A fixed header name rather than a configurable property. It has no property annotation, and
     * as a static field it gets no Lombok getter or builder entry.
     */
    public static final String  LOGINAPP_UI_FORWARD_LOCATION_PARAMETER_HEADER = "X-SSO";

    // CHECKSTYLE:OFF
    @StringProperty(
        description = "Name of the query parameter that is added to the URL to which the IAM Loginapp UI forwards the " +
                "user upon\nsuccessful completion of an authentication flow. " +
                "The value of the query parameter is the ticket string.",
        defaultValue = "sso",
        optional = true,
        exampleValues = {"sso", "ticket"}
    )
    // CHECKSTYLE:ON
    private String ticketParameterName;

}
