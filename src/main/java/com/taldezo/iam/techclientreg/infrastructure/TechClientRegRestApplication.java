/*
 * Entry point of the tech-client-reg REST application, which hands the shared IAM REST application
 * its definition.
 */
package com.taldezo.iam.techclientreg.infrastructure;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

public final class TechClientRegRestApplication extends IamRestApplication {

    public TechClientRegRestApplication() {
        super(new TechClientRegRestApplicationDefinition());
    }
}
