/*
 * Entry class for the protected REST application; it passes a new
 * ProtectedRestApplicationDefinition to the IamRestApplication base constructor.
 */
package com.taldezo.iam.login.rest.infrastructure.prot;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

public final class ProtectedLoginRestApplication extends IamRestApplication {

	public ProtectedLoginRestApplication() {
		super(new ProtectedRestApplicationDefinition());
	}

}
