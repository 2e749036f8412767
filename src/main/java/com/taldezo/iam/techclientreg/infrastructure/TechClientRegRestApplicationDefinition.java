/*
 * Names the application "tech-client-reg" and returns the extension interface. The shared
 * RestApplicationDefinition uses these two values.
 */
package com.taldezo.iam.techclientreg.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;
import com.taldezo.iam.techclientreg.api.infrastructure.TechClientRegExtension;

public final class TechClientRegRestApplicationDefinition extends RestApplicationDefinition {

    @Override
    protected String applicationName() {
        return "tech-client-reg";
    }

    @Override
    protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
        return TechClientRegExtension.class;
    }

}
