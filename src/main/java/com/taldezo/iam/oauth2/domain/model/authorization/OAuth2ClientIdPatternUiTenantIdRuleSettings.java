/*
 * Pairs the client ID pattern with the UI tenant ID replacement value.
 */
package com.taldezo.iam.oauth2.domain.model.authorization;

import java.util.regex.Pattern;

public record OAuth2ClientIdPatternUiTenantIdRuleSettings(Pattern clientIdPattern, String uiTenantIdValue) {}
