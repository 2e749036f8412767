package com.taldezo.iam.common.api.domain.model.certificate;

import lombok.Value;

/**
 * Represents an organization identifier found in X.509 certificates.
 */
@Value
public class OrganizationIdentifier {

	String value;
}
