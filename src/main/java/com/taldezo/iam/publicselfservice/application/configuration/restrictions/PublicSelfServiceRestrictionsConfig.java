/*
 * Contract for configurations that expose an ordered list of restriction configurations.
 */
package com.taldezo.iam.publicselfservice.application.configuration.restrictions;

import com.taldezo.iam.publicselfservice.api.application.configuration.PublicSelfServiceRestrictionConfig;

import java.util.List;

public interface PublicSelfServiceRestrictionsConfig
{
    /**
     * Shared HTML text that property descriptions can reuse when they warn about enabling
     * feedback.
     */
    String STEALTH_WARNING = "<p><b>Security consideration:</b> Enabling feedback on restriction violations can " +
            "increase usability but it weakens or disables the user enumeration protection.</p>";

    List<PublicSelfServiceRestrictionConfig> getRestrictions();
}
