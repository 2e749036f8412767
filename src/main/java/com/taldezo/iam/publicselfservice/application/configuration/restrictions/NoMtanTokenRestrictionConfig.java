package com.taldezo.iam.publicselfservice.application.configuration.restrictions;

import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Restriction that is violated by users without an mTAN token, providing a corresponding feedback message.
 * The tokens are retrieved with the configured {@link #getMtanHandler() mTAN handler}.
 * <p>
 *     It is best configured as the last restriction to be checked.
 * </p>
 */
@Plugin(
        displayName = "No mTAN Token Restriction",
        description = "<p>Does not allow users without an mTAN token to perform public self-services " +
                "and returns a corresponding feedback message.</p>" +
                "<p>For public self-service flows using mTAN identity verification, the purpose of this " +
                "restriction is only to add an informative feedback message. This increases usability but could " +
                "allow user enumeration since it makes it possible to find existing users without an mTAN token.</p>" +
                "<p>We recommend to configure this restriction as the last restriction to be checked.</p>"
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class NoMtanTokenRestrictionConfig implements InternalPublicSelfServiceRestrictionConfig
{
    /**
     * Handler used to look up the user's mTAN tokens. It is marked non-optional, so each
     * configuration of this restriction must provide one. The no-args constructor and the builder
     * leave it null unless set, so instances built in code need it assigned explicitly.
     */
    @Getter
    @PluginProperty(displayName = "mTAN Handler", description = "Retrieves the user's mTAN tokens.", optional = false)
    private MtanHandler mtanHandler;
}
