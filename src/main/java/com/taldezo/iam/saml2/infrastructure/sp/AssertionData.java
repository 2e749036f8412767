package com.taldezo.iam.saml2.infrastructure.sp;

import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpEntityId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2Attributes;
import com.taldezo.iam.saml2.domain.model.sp.Saml2InResponseTo;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;

import java.util.Optional;

/**
 * Read-only view of a received SAML assertion. The relay state and InResponseTo are empty when the
 * response did not carry them.
 */
public interface AssertionData {

	Optional<Saml2RelayState> getRelayState();

	Saml2IdpEntityId getIdpEntityId();

	Saml2SpEntityId getSpEntityId();

	Saml2Attributes getAttributes();

	Optional<Saml2InResponseTo> getInResponseTo();

	/**
	 * @return the username from the NameID element of the assertion.
	 * @throws ViolationException if the NameID is empty.
	 */
	ProvidedUsername getProvidedUsernameFromNameID();
}
