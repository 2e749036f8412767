/*
 * Pairs the regular expression a request path must fully match with the UI tenant id returned on
 * that match.
 */
package com.taldezo.iam.flow.shared.infrastructure.service.uitenantid;

import com.taldezo.iam.flow.shared.domain.model.uitenantid.UiTenantId;

import java.util.regex.Pattern;

public record RequestUrlPatternUiTenantIdRuleSettings(Pattern pattern, UiTenantId uiTenantIdValue) {

}
