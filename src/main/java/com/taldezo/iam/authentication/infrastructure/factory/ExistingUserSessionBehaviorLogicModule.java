/*
 * Supplies the exposed ExistingUserSessionBehaviorLogic by choosing between one shared disabled
 * implementation and the logic built from the target applications config. The provider returns the
 * disabled logic when no TargetApplicationsConfig is bound, or when that config disables the
 * behavior for represented users and the current user's known identity carries a representer id.
 * Otherwise the configured behavior config is turned into logic through PluginConfigToLogic.
 * configure stays empty because the @Provides method does all binding and exposing.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationsConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.application.configuration.existingsessionbehavior.ExistingUserSessionBehaviorConfig;
import com.taldezo.iam.login.domain.model.existingsessionbehavior.DisabledExistingUserSessionBehaviorLogic;
import com.taldezo.iam.login.domain.model.existingsessionbehavior.ExistingUserSessionBehaviorLogic;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * {@link PrivateModule} for {@link ExistingUserSessionBehaviorLogic}.
 */
public final class ExistingUserSessionBehaviorLogicModule extends PrivateModule {

    private static final ELogger LOG = ELoggerFactory.getLogger(ExistingUserSessionBehaviorLogicModule.class);

    /**
     * Both opt-out paths return this one shared instance, so every disabled result is the same
     * object.
     */
    private static final ExistingUserSessionBehaviorLogic DISABLED_LOGIC = new DisabledExistingUserSessionBehaviorLogic();

    @Exposed
    @Provides
    ExistingUserSessionBehaviorLogic provideExistingUserSessionBehaviorLogic(Optional<TargetApplicationsConfig> authFlows,
            PrincipalInfo user,
            PluginConfigToLogic toLogic) {

        // Checking for absence first means the get() calls below only run when a config is
        // present.
        if (authFlows.isEmpty()) {
            return DISABLED_LOGIC;
        }

        // the behavior is disabled for represented users if so configured
        if (authFlows.get().isDisableSessionBehaviorWhenRepresented()
                && user.getKnownIdentity().flatMap(UserIdentity::representerId).isPresent()) {
            // A representer id found on the known identity is what marks the user as represented
            // here; an unknown identity or one without a representer keeps the configured
            // behavior.
            LOG.debug("Disabling behavior upon existing session because the current user is being represented.");
            return DISABLED_LOGIC;
        }

        // PluginConfigToLogic maps the behavior config object to its logic implementation.
        ExistingUserSessionBehaviorConfig config = authFlows.get().getBehaviorUponExistingSession();
        return toLogic.getLogic(config);
    }

    @SuppressWarnings("squid:S1186") // bind/expose in PrivateModule
    @Override
    protected void configure() {
        // binds/exposes are done in the provider above
    }
}
