/*
 * Captcha provider selected for CustomCaptchaConfig whose challenges carry both the site key and a
 * configurable type string. Answer validation and site-key lookup are inherited from
 * ReCaptchaBasedProvider, so only the challenge differs. The nested challenge record mapifies to a
 * two-entry map and demapifies from the same keys.
 */
package com.taldezo.iam.flow.shared.domain.model.captcha;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.shared.api.domain.model.captcha.CaptchaChallenge;
import com.taldezo.iam.flow.shared.application.configuration.captcha.CustomCaptchaConfig;
import com.taldezo.iam.flow.shared.domain.service.captcha.CaptchaValidationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(CustomCaptchaConfig.class)
public final class CustomCaptcha extends ReCaptchaBasedProvider {
    /**
     * Resolved through the provider on each getChallenge call rather than once at construction.
     */
    private final Provider<CustomCaptchaType> customCaptchaType;

    @Inject
    public CustomCaptcha(
        Provider<CaptchaCredentials> credentials, 
        Provider<CaptchaValidationService> validator,
        Provider<CustomCaptchaType> customCaptchaType) {
        super(credentials, validator);
        this.customCaptchaType = customCaptchaType;
    }

    @Override
    public CaptchaChallenge getChallenge() {
        // For example, site key k and configured type "X" produce CustomCaptchaChallenge(k, "X").
        return new CustomCaptchaChallenge(getKey(), this.customCaptchaType.get().type());
    }

    public record CustomCaptchaChallenge(String key, String type) implements CaptchaChallenge, Mapifiable {

        /**
         * mapify and demapify share these constants, so renaming a key on only one side would
         * break round-tripping.
         */
        private static final String KEY_KEY = "key";
        private static final String TYPE_KEY = "type";

        @Override
        public MapifiedValues mapify() {
            return MapifiedValuesBuilder.mapifiedValues()
                    .put(KEY_KEY, key)
                    .put(TYPE_KEY, type)
                    .build();
        }

        public static CustomCaptchaChallenge demapify(MapifiedValues values) {
            return new CustomCaptchaChallenge(
                values.get(KEY_KEY), 
                values.get(TYPE_KEY));
        }
    }
}
