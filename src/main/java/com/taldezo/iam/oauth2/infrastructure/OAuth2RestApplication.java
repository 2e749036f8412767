/*
 * REST application entry point whose whole setup comes from OAuth2RestApplicationDefinition.
 */
package com.taldezo.iam.oauth2.infrastructure;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

public final class OAuth2RestApplication extends IamRestApplication {

    public OAuth2RestApplication() {
        super(new OAuth2RestApplicationDefinition());
    }
}
