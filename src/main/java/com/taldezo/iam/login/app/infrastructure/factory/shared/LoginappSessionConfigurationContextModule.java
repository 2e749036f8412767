/*
 * Exposes a per-request supplier of the initial configuration context held in the current IAM
 * session. It yields empty when there is no session or the session holds no initial context.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.flow.shared.application.configuration.context.policy.SessionConfigurationContextSupplier;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Optional;

public final class LoginappSessionConfigurationContextModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    SessionConfigurationContextSupplier provideConfigurationContextFromSession(
            Provider<Optional<ReadOnlyIamSessionData>> iamSession) {
        // The session Provider is read each time the supplier is called, not when it is created,
        // so the session state at call time is used.
        return () -> iamSession.get().flatMap(ReadOnlyIamSessionData::initialContext);
    }

    @Override
    protected void configure() {
        // nothing to bind
    }
}
