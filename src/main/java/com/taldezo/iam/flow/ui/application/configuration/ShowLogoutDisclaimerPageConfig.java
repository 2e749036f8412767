/*
 * Plugin config for the after-logout action that shows a disclaimer page; the page's continue
 * button leads to the nested redirect target, whose default is the login page. Lombok supplies the
 * builder, constructors and getter.
 */
package com.taldezo.iam.flow.ui.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Shows the logout disclaimer page; its continue button leads to the configured target.
 */
@Plugin(
        displayName = "Show Logout Disclaimer Page",
        description = "Shows a page confirming the logout. Clicking its continue button redirects to the configured target. "
                + "The page is skipped with the query parameter <tt>skipDisclaimer=true</tt>."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
public class ShowLogoutDisclaimerPageConfig implements OnLogoutConfig, UriConfig {

    /**
     * When left unset, the defaultValue makes LoginPageTargetConfig apply, whose logic
     * LoginPageTarget yields the absolute login page URI.
     */
    @PluginProperty(
            displayName = "Target On Continue",
            description = "The target to redirect to when continuing from the logout disclaimer page.",
            optional = true,
            defaultValue = LoginPageTargetConfig.class
    )
    private RedirectTargetConfig targetOnContinue;
}
