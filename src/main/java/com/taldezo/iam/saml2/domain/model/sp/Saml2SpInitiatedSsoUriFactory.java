/*
 * Contract for turning an SP-initiated SSO ID into the URI for that flow.
 */
package com.taldezo.iam.saml2.domain.model.sp;

import java.net.URI;

public interface Saml2SpInitiatedSsoUriFactory {

	URI create(Saml2SpInitiatedSsoId ssoId);

}
