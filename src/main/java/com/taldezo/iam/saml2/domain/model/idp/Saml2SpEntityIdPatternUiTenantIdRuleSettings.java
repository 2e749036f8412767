package com.taldezo.iam.saml2.domain.model.idp;

import java.util.regex.Pattern;

/**
 * Settings for a {@link Saml2SpEntityIdPatternUiTenantIdRule}.
 *
 * @param spEntityIdPattern The pattern to extract the UI tenant ID from the SAML SP entity ID.
 * @param uiTenantIdValue The string to use as UI tenant ID. Supports back-references as per
 *         {@link java.util.regex.Matcher#replaceFirst(String)}.
 */
public record Saml2SpEntityIdPatternUiTenantIdRuleSettings(
        Pattern spEntityIdPattern,
        String uiTenantIdValue
) {}
