/*
 * Supplies a value map holding the login id of the current Airlock 2FA step session, or an empty
 * map when there is none.
 */
package com.taldezo.iam.authentication.domain.model.airlock2fa;

import com.taldezo.iam.authentication.application.configuration.airlock2fa.Airlock2FALoginIdValueMapProviderConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

@LogicForConfig(Airlock2FALoginIdValueMapProviderConfig.class)
public final class Airlock2FALoginIdValueMapProvider implements ValueMapProvider {

    /**
     * Resolved on each provideValueMap call rather than at construction, so each call sees
     * whichever session is current then.
     */
    private final Provider<Optional<Airlock2FAAuthenticationStepSession>> stepSession;

    @Inject
    public Airlock2FALoginIdValueMapProvider(final Provider<Optional<Airlock2FAAuthenticationStepSession>> stepSession) {
        this.stepSession = stepSession;
    }

    @Override
    public Map<String, Object> provideValueMap() {
        // Empty when no session is present or it has no login id; the explicit type witness makes
        // the result Map<String, Object> instead of Map<String, String>.
        return stepSession.get()
                .flatMap(Airlock2FAAuthenticationStepSession::getLoginId)
                .<Map<String, Object>>map(l -> Map.of("loginId", l))
                .orElseGet(Collections::emptyMap);
    }

}
