/*
 * Exposes the list of redirect URIs used for single logout.
 */
package com.taldezo.iam.flow.shared.domain.model.idpropagation;

import java.net.URI;
import java.util.List;

public interface SingleLogoutRedirectUrisAttribute {

	List<URI> getSloRedirectUris();
}
