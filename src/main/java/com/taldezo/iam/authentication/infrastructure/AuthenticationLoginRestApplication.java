/*
 * Builds the authentication login REST application by passing a new
 * AuthenticationRestApplicationDefinition to the IamRestApplication superclass constructor.
 */
package com.taldezo.iam.authentication.infrastructure;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

public final class AuthenticationLoginRestApplication extends IamRestApplication {

    public AuthenticationLoginRestApplication() {
        super(new AuthenticationRestApplicationDefinition());
    }
}
