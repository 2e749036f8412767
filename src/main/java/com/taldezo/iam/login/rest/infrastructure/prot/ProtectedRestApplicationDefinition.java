/*
 * Supplies the protected application's name and the extension interface to
 * RestApplicationDefinition, so that MainProtectedExtension, which implements that interface, is
 * tied to this application.
 */
package com.taldezo.iam.login.rest.infrastructure.prot;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;
import com.taldezo.iam.login.api.infrastructure.ProtectedExtension;

public final class ProtectedRestApplicationDefinition extends RestApplicationDefinition {

	@Override
	protected String applicationName() {
		// Mirrors "public" in PublicRestApplicationDefinition. The two names keep the applications
		// apart.
		return "protected";
	}

	@Override
	protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
		// Returns the interface type, not an implementation.
		return ProtectedExtension.class;
	}

	
}
