/*
 * Sets up a given Orika MapperFactory for the shared flow REST types. It registers converters for
 * flow ids and step actions. It also adds class maps from the JWE public encryption information
 * and from the three captcha challenge types to their response data classes. Each class map is
 * given a CustomMapper that copies the fields one by one.
 */
package com.taldezo.iam.flow.shared.infrastructure.mapper;

import com.taldezo.iam.common.domain.model.e2ee.JwePublicE2eEncryptionInformation;
import com.taldezo.iam.flow.infrastructure.mapper.FlowIdConverter;
import com.taldezo.iam.flow.infrastructure.mapper.StepActionConverter;
import com.taldezo.iam.flow.shared.domain.model.captcha.CustomCaptcha;
import com.taldezo.iam.flow.shared.domain.model.captcha.HCaptcha;
import com.taldezo.iam.flow.shared.domain.model.captcha.ReCaptcha;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.CustomCaptchaChallengeData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.HCaptchaChallengeData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.JwePublicE2eEncryptionInformationData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.ReCaptchaChallengeData;

import ma.glasnost.orika.CustomMapper;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.ConverterFactory;

/**
 * Helper class to add mapping configuration to a mapper factory.
 */
public final class FlowSharedRestBeanMappings {

    /**
     * All work happens in the constructor, as a change to the passed factory. The instance holds
     * no state, so building it is what applies the configuration.
     */
    public FlowSharedRestBeanMappings(MapperFactory factory) {
        configureAll(factory);
    }

    private void configureAll(MapperFactory factory) {
        // Converters are registered on the factory's shared converter factory, so they apply to
        // every mapping the factory produces, not only the class maps below.
        ConverterFactory converterFactory = factory.getConverterFactory();
        converterFactory.registerConverter(new FlowIdConverter());
        converterFactory.registerConverter(new StepActionConverter());
        configureJwePublicE2eEncryptionInformation(factory);
        configureCaptchaMappings(factory);
    }

    /**
     * These class maps do not call byDefault(), so Orika matches no fields by name. Each custom
     * mapper's mapAtoB is the only thing that fills the data object.
     */
    private static void configureCaptchaMappings(MapperFactory factory) {
        factory.classMap(ReCaptcha.ReCaptchaChallenge.class, ReCaptchaChallengeData.class)
                .customize(new ReCaptchaChallengeMapper())
                .register();
        factory.classMap(HCaptcha.HCaptchaChallenge.class, HCaptchaChallengeData.class)
                .customize(new HCaptchaChallengeMapper())
                .register();
        factory.classMap(CustomCaptcha.CustomCaptchaChallenge.class, CustomCaptchaChallengeData.class)
                .customize(new CustomCaptchaChallengeMapper())
                .register();

    }

    /**
     * The same pattern applies here: the nonce and public key reach the data object only through
     * the custom mapper.
     */
    private static void configureJwePublicE2eEncryptionInformation(MapperFactory factory) {
        factory.classMap(JwePublicE2eEncryptionInformation.class, JwePublicE2eEncryptionInformationData.class)
                .customize(new JwePublicE2eEncryptionInformationMapper())
                .register();
    }

    /**
     * Only mapAtoB is overridden, so this mapper only fills the data object from the domain
     * object. The reverse direction is not customized.
     */
    private static final class JwePublicE2eEncryptionInformationMapper
            extends CustomMapper<JwePublicE2eEncryptionInformation, JwePublicE2eEncryptionInformationData> {

        @Override
        public void mapAtoB(JwePublicE2eEncryptionInformation jwePublicE2eEncryptionInformation,
                            JwePublicE2eEncryptionInformationData jwePublicE2eEncryptionInformationData,
                            MappingContext context) {
            jwePublicE2eEncryptionInformationData.setNonce(jwePublicE2eEncryptionInformation.getNonce());
            jwePublicE2eEncryptionInformationData.setPublicKey(jwePublicE2eEncryptionInformation.getPublicKey());
        }

    }

    /**
     * Copies the challenge's type and key, read through record-style accessors, into the response
     * data's setters.
     */
    private static final class ReCaptchaChallengeMapper
           extends CustomMapper<ReCaptcha.ReCaptchaChallenge, ReCaptchaChallengeData> {

        @Override
        public void mapAtoB(ReCaptcha.ReCaptchaChallenge reCaptchaChallenge, ReCaptchaChallengeData reCaptchaChallengeData, MappingContext context) {
            reCaptchaChallengeData.setType(reCaptchaChallenge.type());
            reCaptchaChallengeData.setKey(reCaptchaChallenge.key());
        }

    }

    /**
     * Works the same way as the ReCaptcha mapper: type and key are copied from the challenge to
     * the data object.
     */
    private static final class HCaptchaChallengeMapper
            extends CustomMapper<HCaptcha.HCaptchaChallenge, HCaptchaChallengeData> {

        @Override
        public void mapAtoB(HCaptcha.HCaptchaChallenge hCaptchaChallenge, HCaptchaChallengeData hCaptchaChallengeData, MappingContext context) {
            hCaptchaChallengeData.setType(hCaptchaChallenge.type());
            hCaptchaChallengeData.setKey(hCaptchaChallenge.key());
        }

    }

    /**
     * Also copies type and key, so all three captcha response data classes get the same two
     * fields.
     */
    private static final class CustomCaptchaChallengeMapper
            extends CustomMapper<CustomCaptcha.CustomCaptchaChallenge, CustomCaptchaChallengeData> {

        @Override
        public void mapAtoB(CustomCaptcha.CustomCaptchaChallenge customCaptchaChallenge,
                            CustomCaptchaChallengeData customCaptchaChallengeData,
                            MappingContext context) {
            customCaptchaChallengeData.setType(customCaptchaChallenge.type());
            customCaptchaChallengeData.setKey(customCaptchaChallenge.key());
        }

    }

}
