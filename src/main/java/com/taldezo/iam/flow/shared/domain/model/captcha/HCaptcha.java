/*
 * Captcha provider selected for HCaptchaConfig whose challenge carries only the site key.
 * Validation and key lookup are inherited from ReCaptchaBasedProvider. The challenge's type is a
 * fixed constant rather than a stored field, so mapify writes just the key and demapify rebuilds
 * an equal challenge from that key alone.
 */
package com.taldezo.iam.flow.shared.domain.model.captcha;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.shared.api.domain.model.captcha.CaptchaChallenge;
import com.taldezo.iam.flow.shared.application.configuration.captcha.HCaptchaConfig;
import com.taldezo.iam.flow.shared.domain.service.captcha.CaptchaValidationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(HCaptchaConfig.class)
public final class HCaptcha extends ReCaptchaBasedProvider {
    @Inject
    public HCaptcha(Provider<CaptchaCredentials> credentials, Provider<CaptchaValidationService> validator) {
        super(credentials, validator);
    }

    @Override
    public CaptchaChallenge getChallenge() {
        // The site key is read from the credentials provider each time a challenge is built.
        return new HCaptchaChallenge(getKey());
    }

    public record HCaptchaChallenge(String key) implements CaptchaChallenge, Mapifiable {

        public static final String HCAPTCHA_TYPE = "H_CAPTCHA";

        /**
         * The value is fixed for this record type, which is why it needs no entry in the mapified
         * form.
         */
        public String type() {
            return HCAPTCHA_TYPE;
        }

        private static final String KEY_KEY = "key";

        @Override
        public MapifiedValues mapify() {
            return MapifiedValuesBuilder.mapifiedValues()
                    .put(KEY_KEY, key)
                    .build();
        }

        public static HCaptchaChallenge demapify(MapifiedValues values) {
            return new HCaptchaChallenge(values.get(KEY_KEY));
        }
    }
}
