/*
 * Turns a Futurae account ID into an IAM username by looking up the matching Airlock 2FA user in a
 * repository. The repository is built from the configured jOOQ settings in initRepository, which
 * runs after config activation. In tests, a repository can be injected instead through the test
 * setter. transform depends on one of these two having run first.
 */
package com.taldezo.iam.factor.application.configuration.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.core.domain.model.user.UsernameTransformationResult;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAUserRepositoryImpl;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

import static com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId.airlock2FAAccountId;
import static com.taldezo.iam.core.domain.model.user.UsernameTransformationResult.createNotMatchedResult;
import static com.taldezo.iam.core.domain.model.user.UsernameTransformationResult.createStopResult;

/**
 * A username transformer that takes a Futurae Account ID as an input and returns the corresponding Airlock IAM username.
 */
@Plugin(
        description = "Username transformer that takes a Futurae Account ID as an input and returns the corresponding Airlock IAM username.",
        displayName = "Airlock 2FA Username Transformer")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@NoArgsConstructor
public class Airlock2FAUsernameTransformer extends UsernameTransformer {

    /**
     * Required setting, so the config is always present when initRepository reads its jOOQ config.
     */
    @PluginProperty(
            displayName = "Airlock 2FA User Repository",
            description = "The repository to look up Airlock 2FA data.",
            optional = false)
    private Airlock2FARepositoryConfig a2faUserRepositoryConfig;

    /**
     * No constructor assigns this field, which is why the FindBugs warning is suppressed. It stays
     * null until initRepository or the test setter runs.
     */
    @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    private Airlock2FAUserRepository a2faUserRepository;

    /**
     * Only stores the config. The repository is still built later, at activation.
     */
    @Builder
    public Airlock2FAUsernameTransformer(Airlock2FARepositoryConfig a2faUserRepositoryConfig) {
        this.a2faUserRepositoryConfig = a2faUserRepositoryConfig;
    }

    @VisibleForTesting
    Airlock2FAUsernameTransformer setA2faUserRepository(Airlock2FAUserRepository a2faUserRepository) {
        this.a2faUserRepository = a2faUserRepository;
        return this;
    }

    /**
     * If the ID "abc" belongs to a stored user whose IAM user ID is "jdoe", the result is a stop
     * result carrying "jdoe". An unknown ID gives a not-matched result.
     */
    public UsernameTransformationResult transform(String a2faAccountId) {
        Optional<Airlock2FAUser> a2faUser = a2faUserRepository.findBy(airlock2FAAccountId(a2faAccountId));
        return a2faUser.isPresent() ? createStopResult(a2faUser.get().getIamUserId().toString()) : createNotMatchedResult();
    }

    @AfterConfigActivation
    void initRepository() {
        // Each activation builds a new repository from the current jOOQ config and replaces any
        // earlier one.
        a2faUserRepository = new Airlock2FAUserRepositoryImpl(a2faUserRepositoryConfig.jooqConfig());
    }
}
