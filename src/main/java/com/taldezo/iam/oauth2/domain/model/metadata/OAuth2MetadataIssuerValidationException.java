/*
 * Checked exception carrying a message about metadata issuer validation.
 */
package com.taldezo.iam.oauth2.domain.model.metadata;

public class OAuth2MetadataIssuerValidationException extends Exception {

	public OAuth2MetadataIssuerValidationException(String message) {
		super(message);
	}

}
