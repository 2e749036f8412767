/*
 * Configuration for the restriction that rejects users without an email address, holding one
 * required setting: the context data item that holds the user's email address. Lombok generates a
 * builder, an all-arguments constructor and a no-arguments constructor. The field gets only a
 * getter. The `@Plugin` annotation supplies the display name and description shown for this
 * restriction.
 */
package com.taldezo.iam.publicselfservice.application.configuration.restrictions;

import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Restriction that is violated by users without an email address, providing a corresponding feedback message.
 * <p>
 *     It is best configured as the last restriction to be checked.
 * </p>
 */
@Plugin(
        displayName = "No Email Address Restriction",
        description = "<p>Does not allow users without an email address to perform public self-services " +
                "and returns a corresponding feedback message.</p>" +
                "<p>For public self-service flows using email identity verification, the purpose of this " +
                "restriction is only to add an informative feedback message. This increases usability but could " +
                "allow user enumeration since it makes it possible to find existing users without an email address.</p>" +
                "<p>We recommend to configure this restriction as the last restriction to be checked.</p>"
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class NoEmailAddressRestrictionConfig implements InternalPublicSelfServiceRestrictionConfig
{
    /**
     * Lombok generates `getEmailContextData()`, and there is no setter. The value comes from the
     * builder or the all-arguments constructor. `optional = false` marks it as required, so the
     * no-arguments constructor leaves it null until it is filled.
     */
    @Getter
    @PluginProperty(displayName = "Email Item", description = "The context data field that contains the email " +
            "address of the user.", optional = false)
    private StringContextDataItemNameConfig emailContextData;
}
