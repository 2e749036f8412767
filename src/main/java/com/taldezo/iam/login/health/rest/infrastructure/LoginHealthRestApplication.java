/*
 * Login health REST application, created by handing its definition to the shared
 * IamRestApplication base.
 */
package com.taldezo.iam.login.health.rest.infrastructure;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

public final class LoginHealthRestApplication extends IamRestApplication {

    public LoginHealthRestApplication() {
        super(new LoginHealthRestApplicationDefinition());
    }
}
