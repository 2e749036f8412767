/*
 * Starts the public self-service REST application by handing the shared IAM base class this
 * application's definition.
 */
package com.taldezo.iam.publicselfservice.infrastructure;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

public final class PublicSelfServiceRestApplication extends IamRestApplication {

    public PublicSelfServiceRestApplication() {
        super(new PublicSelfServiceRestApplicationDefinition());
    }

}
