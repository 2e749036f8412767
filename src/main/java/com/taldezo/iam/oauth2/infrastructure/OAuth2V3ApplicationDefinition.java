/*
 * Registers the REST application under the name "oauth2-v3" and ties it to OAuth2V3Extension as
 * the extension type it hands to the base definition.
 */
package com.taldezo.iam.oauth2.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;
import com.taldezo.iam.oauth2.api.infrastructure.OAuth2V3Extension;

public final class OAuth2V3ApplicationDefinition extends RestApplicationDefinition {

    @Override
    protected String applicationName() {
        return "oauth2-v3";
    }

    @Override
    protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
        return OAuth2V3Extension.class;
    }
}
