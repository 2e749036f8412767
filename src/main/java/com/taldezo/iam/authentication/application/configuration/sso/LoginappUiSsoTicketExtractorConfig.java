/*
 * Configures extraction of an SSO ticket from a request header that the Loginapp UI sends. The
 * header name is fixed by a constant and cannot be configured. The header value can be URL-decoded
 * and is then passed through an optional chain of string transformers. Lombok provides getters, a
 * builder, a no-argument constructor and an all-fields constructor.
 */
package com.taldezo.iam.authentication.application.configuration.sso;

import com.taldezo.iam.common.api.application.configuration.location.transform.StringTransformerConfig;
import com.taldezo.iam.common.application.configuration.sso.SsoHeaderTicketExtractorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
        displayName = "Loginapp UI SSO Ticket Extractor",
        description = "Extracts an SSO ticket from the Loginapp UI contained in the request headers. " +
                "The header is expected to be named \"" + LoginappUiSsoTicketExtractorConfig.X_IAM_SSO_TICKET_HEADER_NAME + "\"."
)
@PluginLicenseRestriction(moduleAffiliation = "SSOTickets")
public class LoginappUiSsoTicketExtractorConfig implements SsoHeaderTicketExtractorConfig {

    public static final String X_IAM_SSO_TICKET_HEADER_NAME = "X-IAM-SSO-Ticket";

    /**
     * The list is optional, but if it is given it must hold at least one transformer, and the
     * description says URL-decoding runs before the chain.
     */
    @PluginListProperty(
            optional = true,
            minElements = 1,
            description = "The chain of string transformers that transform the extracted string value to the final " +
                    "extraction result."
    )
    private List<StringTransformerConfig> stringTransformers;

    /**
     * The default of true lives only in the plugin metadata; a field left unset by the builder or
     * the no-argument constructor is plain Java false.
     */
    @BooleanProperty(
            optional = true,
            defaultValue = "true",
            displayName = "URL-Decode Header Value",
            description = "If enabled, URL-decodes the extracted value using character set UTF8." +
                    "<p>URL-decoding is applied before the 'String Transformers' run.</p>"
    )
    private boolean urlDecodeValue;

    public boolean urlDecodeValue() {
        return urlDecodeValue;
    }

}
