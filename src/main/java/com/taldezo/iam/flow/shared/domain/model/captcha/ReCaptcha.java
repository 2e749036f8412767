/*
 * Captcha provider selected for ReCaptchaConfig that issues a challenge holding only the site key,
 * reusing the inherited validation and key lookup. Because type() returns a constant instead of a
 * component, the mapified form has a single "key" entry. Demapifying that entry restores an equal
 * challenge.
 */
package com.taldezo.iam.flow.shared.domain.model.captcha;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.shared.api.domain.model.captcha.CaptchaChallenge;
import com.taldezo.iam.flow.shared.application.configuration.captcha.ReCaptchaConfig;
import com.taldezo.iam.flow.shared.domain.service.captcha.CaptchaValidationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(ReCaptchaConfig.class)
public final class ReCaptcha extends ReCaptchaBasedProvider {
    @Inject
    public ReCaptcha(Provider<CaptchaCredentials> credentials, Provider<CaptchaValidationService> validator) {
        super(credentials, validator);
    }

    @Override
    public CaptchaChallenge getChallenge() {
        // Each call fetches the current site key through the inherited getKey, so credentials are
        // not cached here.
        return new ReCaptchaChallenge(getKey());
    }

    public record ReCaptchaChallenge(String key) implements CaptchaChallenge, Mapifiable {

        public static final String RECAPTCHA_TYPE = "RE_CAPTCHA";

        /**
         * Constant per class, so it is not stored by mapify and needs no restoring in demapify.
         */
        public String type() {
            return RECAPTCHA_TYPE;
        }

        private static final String KEY_KEY = "key";

        @Override
        public MapifiedValues mapify() {
            return MapifiedValuesBuilder.mapifiedValues()
                    .put(KEY_KEY, key)
                    .build();
        }

        public static ReCaptchaChallenge demapify(MapifiedValues values) {
            return new ReCaptchaChallenge(values.get(KEY_KEY));
        }
    }
}
