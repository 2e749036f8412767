package com.taldezo.iam.common.api.domain.model.certificate;

import java.util.Optional;

/**
 * Represents an X.509-based certificate.
 */
public interface Certificate {

	/**
	 * @return the X.509 organization identifier of the certificate's subject, if present
	 */
	Optional<OrganizationIdentifier> getSubjectOrganizationIdentifier();
}
