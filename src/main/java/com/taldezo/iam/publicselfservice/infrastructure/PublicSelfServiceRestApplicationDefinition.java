/*
 * Names the application and points the shared definition at the extension interface, which
 * MainPublicSelfServiceExtension implements.
 */
package com.taldezo.iam.publicselfservice.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;
import com.taldezo.iam.publicselfservice.api.infrastructure.PublicSelfServiceExtension;

public final class PublicSelfServiceRestApplicationDefinition extends RestApplicationDefinition{

    @Override
    protected String applicationName() {
        // This fixed string identifies the application to the shared definition.
        return "public-self-service";
    }

    @Override
    protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
        return PublicSelfServiceExtension.class;
    }

}
