/*
 * Defines a UI tenant ID rule that gives a fixed tenant ID when the URL of the request that
 * started the flow matches a regex. Both properties are mandatory and appear together in the
 * single Basic Settings group. Each property's description names the other through the two
 * display-name constants.
 */
package com.taldezo.iam.flow.shared.application.configuration.uitenantid;

import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(displayName = "Request URL Pattern UI Tenant ID Rule",
        description = "Sets the UI Tenant ID to a static value if the request URL matches a regex pattern.")
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {
                "Basic Settings" // mandatory properties
        }
)
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class RequestUrlPatternUiTenantIdRuleConfig implements UiTenantIdRuleConfig {

    // This constant is both the pattern's display name and part of the value property's
    // description, so renaming it updates both places.
    private static final String REQUEST_URL_PATTERN_DISPLAY_NAME = "Request URL Pattern";

    // UI_TENANT_ID_VALUE_DISPLAY_NAME is used here before it is declared; this is legal because
    // annotation values are compile-time constants that sit outside any field initializer.
    @RegexProperty(displayName = REQUEST_URL_PATTERN_DISPLAY_NAME,
            description = "<p>If the request URL matches this pattern, the UI Tenant ID is set to the value " +
                    "configured in " + UI_TENANT_ID_VALUE_DISPLAY_NAME + ".</p>" +
                    "<p>The request URL considered here is the URL of the first request made to the " +
                    "IAM backend to start the flow, not the URL entered into the end-client browser.</p>" +
                    "<p>The request URL checked against this " +
                    "pattern includes the protocol, host, port and path, but excludes query parameters.</p>",
            optional = false,
            exampleValues = {
                    ".*",
                    "https?://example\\.client\\.com/.*",
                    ".*/rest/protected/self-service/flows/password-change/select"
            })
    private Pattern requestUrlPattern;

    // This name also appears inside the pattern property's description text.
    private static final String UI_TENANT_ID_VALUE_DISPLAY_NAME = "UI Tenant ID Value";

    // The string is used unchanged when the pattern matches; this class puts no limit on its
    // format.
    @StringProperty(displayName = UI_TENANT_ID_VALUE_DISPLAY_NAME,
            description = "If the request URL matches the pattern configured in " +
                    REQUEST_URL_PATTERN_DISPLAY_NAME + ", the UI Tenant ID is set to this value.",
            optional = false,
            exampleValues = {
                    "example-tenant-id",
                    "exampleTenantId",
                    "value1"
            })
    private String uiTenantIdValue;

}
