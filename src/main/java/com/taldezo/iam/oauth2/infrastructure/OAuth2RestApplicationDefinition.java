/*
 * Names the application "oauth2-rest" and sets OAuth2RestExtension as its extension interface,
 * which MainOAuth2RestExtension implements. OAuth2RestApplication passes an instance of this
 * definition to its base class.
 */
package com.taldezo.iam.oauth2.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;
import com.taldezo.iam.oauth2.api.infrastructure.OAuth2RestExtension;

public final class OAuth2RestApplicationDefinition extends RestApplicationDefinition {

    @Override
    protected String applicationName() {
        return "oauth2-rest";
    }

    @Override
    protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
        return OAuth2RestExtension.class;
    }
}
