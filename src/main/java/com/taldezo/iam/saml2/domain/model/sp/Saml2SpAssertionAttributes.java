package com.taldezo.iam.saml2.domain.model.sp;

import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;

/**
 * Assertion attributes sent from an IDP to connected SP.
 *
 * @param spEntityId   ID of the SP.
 * @param attributes   assertion data.
 */
public record Saml2SpAssertionAttributes(
		Saml2SpEntityId spEntityId,
		ProvidedUsername providedUserIdFromNameID,
		Saml2Attributes attributes
) {
}
