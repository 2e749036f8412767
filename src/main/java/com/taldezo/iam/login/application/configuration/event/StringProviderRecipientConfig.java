/*
 * Plugin configuration that takes the email recipient's address from a string value provider. It
 * implements the Loginapp variant of the email recipient interface, so it can be chosen wherever
 * that recipient type is configured. Lombok supplies the builder, both constructors and the
 * getter.
 */
package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.common.application.configuration.event.EventEmailRecipientConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The recipient of the email notification is provided by a String Value Provider plugin.
 */
@Plugin(description = "The recipient address for this email notification comes from a string value provider plugin.",
        displayName = "Recipient From String Value Provider")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
public final class StringProviderRecipientConfig implements EventEmailRecipientConfig.LoginappEventEmailRecipientConfig {

    /**
     * The string this provider yields is taken as the recipient address. The description says a
     * missing or invalid address means no email is sent, and that check happens where this
     * configuration is used, not in this class.
     */
    @PluginProperty(description = "A String Value Provider which provides the email address of the recipient. If "
            + "no email address is provided or the provided email address is invalid, no email will be sent.",
            optional = false)
    private StringValueProviderConfig stringProvider;
}
