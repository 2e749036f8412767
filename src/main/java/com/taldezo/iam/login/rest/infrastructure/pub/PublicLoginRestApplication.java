/*
 * Entry class for the public REST application; it passes a new PublicRestApplicationDefinition to
 * the IamRestApplication base constructor.
 */
package com.taldezo.iam.login.rest.infrastructure.pub;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

public final class PublicLoginRestApplication extends IamRestApplication {

	public PublicLoginRestApplication() {
		super(new PublicRestApplicationDefinition());
	}

}
