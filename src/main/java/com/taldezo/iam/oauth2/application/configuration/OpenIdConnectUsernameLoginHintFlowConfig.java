/*
 * Chooses username interpretation of login_hint as an OpenIdConnectLoginHintFlowConfig and holds
 * the pattern a hint must satisfy. Lombok generates the getter, builder and constructors, and the
 * class itself does no matching.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.regex.Pattern;

import static lombok.AccessLevel.PRIVATE;

/**
 * Because this variant carries state, it also gets an all-arguments constructor and a getter.
 */
@Plugin(
        displayName = "OIDC Username Login Hint Flow Settings",
        description = "This plugin checks the OIDC <code>login_hint</code> parameter and provides it as additional attribute "
                    + "<code>usernameHint</code> in the authentication flow response if valid. "
                    + "When using the Loginapp UI, a valid <code>login_hint</code> will be prefilled as the username on the password page.")
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = false)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public final class OpenIdConnectUsernameLoginHintFlowConfig implements OpenIdConnectLoginHintFlowConfig {

    /**
     * Stored already compiled, so a caller can reuse it for each login_hint without reparsing. The
     * class does not fix partial versus full matching. With Pattern.matcher(hint).matches(), the
     * whole hint must fit, so [a-z]+ accepts "alice" but not "alice1".
     */
    @RegexProperty(
            description = "The value of the <code>login_hint</code> parameter (username) is validated against this pattern. "
                        + "If the username matches, it is reflected to the client as additional attribute <code>usernameHint</code> "
                        + "in the flow response. Otherwise, the <code>login_hint</code> is ignored.",
            optional = false)
    Pattern usernamePattern;

}
