/*
 * Decides per request whether the IAM session lock applies. Requests without a matching resource
 * method never lock. Otherwise the flag comes from the session data's lockAcquired value and
 * defaults to true when there is no session data.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.common.domain.model.session.IamSessionLock;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.common.infrastructure.request.RequestMethodInfo;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Optional;

public final class IamSessionLockModule extends PrivateModule {

    @Provides
    @Exposed
    @RequestScoped
    IamSessionLock provideIamSessionLock(RequestMethodInfo requestInfo,
                                         Provider<Optional<ReadOnlyIamSessionData>> sessionData) {
        if (!requestInfo.methodExists()) {
            // no lock for requests without a matching resource method
            return new IamSessionLock(false);
        } else {
            // The Provider defers reading session data until a matching method is known to exist,
            // so requests without one never resolve it. For example, with no session data the
            // result is IamSessionLock(true).
            return new IamSessionLock(sessionData.get().map(ReadOnlyIamSessionData::lockAcquired).orElse(true));
        }
    }

    @Override
    protected void configure() {
        // nothing to configure
    }

}
