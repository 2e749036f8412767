/*
 * Binds the log context initializer and the signing logger to their implementations and exposes
 * both interfaces, so every module that injects either interface receives these implementations.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.common.infrastructure.session.LogContextInitializer;
import com.taldezo.iam.common.infrastructure.session.LogContextInitializerImpl;
import com.taldezo.iam.core.infrastructure.IamSigningLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.inject.PrivateModule;

public final class CommonLoggingModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(LogContextInitializer.class).to(LogContextInitializerImpl.class);
        expose(LogContextInitializer.class);

        // Unscoped here, so a new signing logger is created per injection unless the
        // implementation class carries its own scope annotation.
        bind(SigningLogger.class).to(IamSigningLogger.class);
        expose(SigningLogger.class);
    }
}
