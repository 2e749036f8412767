/*
 * Supplies the public application's name and the extension interface to RestApplicationDefinition,
 * so that MainPublicExtension, which implements that interface, is tied to this application.
 */
package com.taldezo.iam.login.rest.infrastructure.pub;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;
import com.taldezo.iam.login.api.infrastructure.PublicExtension;

public final class PublicRestApplicationDefinition extends RestApplicationDefinition {

	@Override
	protected String applicationName() {
		// Must differ from "protected" in ProtectedRestApplicationDefinition, so the two
		// applications stay distinct.
		return "public";
	}

	@Override
	protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
		// Returns the interface type, not an implementation.
		return PublicExtension.class;
	}

	
}
