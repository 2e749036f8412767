/*
 * Supplies the optional access controller for the public login, reads it from the REST
 * configuration once per request, and exposes it to the enclosing injector; configure adds
 * nothing.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.pub;

import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.login.rest.application.configuration.LoginappRestConfigSpec;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public class LoginPublicAccessControllerModule extends PrivateModule
{
    @RequestScoped
    @Provides
    @Exposed
    Optional<AccessController> provide(LoginappRestConfigSpec config)
    {
        // Whatever Optional the configuration holds is handed on as is, so consumers must handle
        // the empty case.
        return config.getAccessController();
    }

    @Override
    protected void configure()
    {
    }
}
