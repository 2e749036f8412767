/*
 * Registers, on an Orika MapperFactory, how authentication-flow domain objects become REST
 * transfer objects. Most pairs use classMap, where field() renames a property, a dotted path
 * reaches into a nested object and byDefault() copies the remaining same-named properties; others
 * register a CustomConverter that builds the whole target, or a CustomMapper that fills it by
 * hand. The instance holds no state: its constructor's only effect is on the passed factory, so
 * whatever mapper that factory later produces carries these rules.
 */
package com.taldezo.iam.authentication.infrastructure.mapper;

import com.taldezo.iam.authentication.domain.model.processor.LatestAuthentication;
import com.taldezo.iam.authentication.infrastructure.transfer.request.OAuth2AuthorizationUriData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.Airlock2FADeviceData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.Airlock2FAMobileOnlyChallengeData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.Airlock2FAOfflineQrCodeChallengeData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthMtanTokenData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationAirlock2FAActivationChallengeData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationCrontoPushDeviceData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.CrontoActivationChallengeData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.FormPostData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.LatestAuthenticationData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.OAuth2LocalConsentAttributeData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.OAuth2RemoteConsentAttributeData;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.auth.ExternalizationContext;
import com.taldezo.iam.common.infrastructure.transfer.response.ExternalizationContextData;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.impl.authen.cronto.CrontoPushDeviceChoice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.auth.api.infrastructure.transfer.response.AuthenticationFlowResultData;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAMobileOnlyChallenge;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAOfflineQrCodeChallenge;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.activation.Airlock2FAActivationChallenge;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoActivationChallenge;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoPushActivationChallenge;
import com.taldezo.iam.keymanagementservice.domain.model.KmsPublicE2eEncryptionInformation;
import com.taldezo.iam.keymanagementservice.infrastructure.transfer.response.KmsPublicE2eEncryptionInformationData;
import com.taldezo.iam.oauth2.domain.model.FormPostParameters;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2LocalConsentAttribute;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2RemoteConsentAttribute;
import com.taldezo.iam.oauth2.domain.model.sso.OAuth2AuthorizationUri;

import java.util.List;
import java.util.stream.Collectors;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.CustomMapper;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;

/**
 * Bean mappings between domain objects and REST transfer objects relevant for the authentication flow.
 */
public final class AuthFlowRestBeanMappings {

    public AuthFlowRestBeanMappings(MapperFactory factory) {
        configureAll(factory);
    }

    /**
     * Each helper touches only its own type pairs, so a new mapping is added by writing a helper
     * and calling it here; a helper left out of this list is never registered.
     */
    private void configureAll(MapperFactory factory) {
        configureAirlock2FADeviceData(factory);
        configureAirlock2FAMobileOnlyChallengeData(factory);
        configureMtanTokenDataForMtanChoice(factory);
        configureCrontoChallengeData(factory);
        configureCrontoPushDeviceChoiceData(factory);
        configureCrontoActivationChallenge(factory);
        configureFlowResultData(factory);
        configureFormPostData(factory);
        configureExternalizationContextData(factory);
        configureAuthenticationData(factory);
        configureSecretQuestionsProvision(factory);
        configureUserDataItemInfoAttributesData(factory);
        configureAuthMtanRegistrationAttributesData(factory);
        configureAirlock2FAMigrationChallengeData(factory);
        configureAirlock2FAOfflineQrCodeChallengeData(factory);
        configureFido(factory);
        configureLatestAuthenticationData(factory);
        configureOAuth2LocalConsentAttributeData(factory);
        configureOAuth2RemoteConsentAttributeData(factory);
        configureOAuth2AuthorizationRequestUriData(factory);
        configureKmsPublicE2eEncryptionInformation(factory);
    }

    /**
     * Registers the two FIDO challenge converters; the types they handle are declared by the
     * converters themselves.
     */
    private void configureFido(MapperFactory factory) {
        factory.getConverterFactory().registerConverter(new FidoAuthenticationChallengeConverter());
        factory.getConverterFactory().registerConverter(new FidoRegistrationChallengeConverter());
    }

    /**
     * Renames activationQrCodeBase64 to activationQrCode; byDefault then copies every other
     * property whose name matches on both sides.
     */
    private void configureAirlock2FAMigrationChallengeData(MapperFactory factory) {
        factory.classMap(Airlock2FAActivationChallenge.class, AuthenticationAirlock2FAActivationChallengeData.class)
                .field("activationQrCodeBase64", "activationQrCode").byDefault().register();
    }

    /**
     * The dotted path reads encodedImage out of the source's challengeImage object and stores it
     * as a flat challengeImage value.
     */
    private void configureAirlock2FAOfflineQrCodeChallengeData(MapperFactory factory) {
        factory.classMap(Airlock2FAOfflineQrCodeChallenge.class, Airlock2FAOfflineQrCodeChallengeData.class)
                .field("challengeImage.encodedImage", "challengeImage").byDefault().register();
    }

    /**
     * The choice token names its fields maskedPhoneNumber and preSelected, while the transfer
     * object expects number and defaultNumber; Orika field pairs work in both directions, so
     * mapping back applies the same renames.
     */
    private void configureMtanTokenDataForMtanChoice(MapperFactory factory) {
        factory.classMap(AuthenticationFailed.MtanChoiceToken.class, AuthMtanTokenData.class).field("maskedPhoneNumber", "number")
                .field("preSelected", "defaultNumber").byDefault().register();
    }

    /**
     * A registered converter is looked up by source and destination type for any mapping this
     * factory performs, not only for the pairs listed here.
     */
    private void configureCrontoChallengeData(MapperFactory factory) {
        factory.getConverterFactory().registerConverter(new CrontoChallengeConverter());
    }

    /**
     * displayName.value unwraps the wrapped display name into a plain displayName property.
     */
    private void configureAirlock2FADeviceData(MapperFactory factory) {
        factory.classMap(Airlock2FAAuthDevice.class, Airlock2FADeviceData.class).field("displayName.value", "displayName")
                .byDefault().register();
    }

    private void configureAirlock2FAMobileOnlyChallengeData(MapperFactory factory) {
        factory.getConverterFactory().registerConverter(new Airlock2FAMobileOnlyChallengeConverter());
    }

    /**
     * Without byDefault the custom mapper alone fills the target, so a property added to either
     * class is not copied until the mapper sets it.
     */
    private void configureOAuth2LocalConsentAttributeData(MapperFactory factory) {
        factory.classMap(OAuth2LocalConsentAttribute.class, OAuth2LocalConsentAttributeData.class)
                .customize(new OAuth2LocalConsentAttributeMapper()).register();
    }

    /**
     * Remote consent attributes are copied by matching names only, unlike the hand-written local
     * variant.
     */
    private void configureOAuth2RemoteConsentAttributeData(MapperFactory factory) {
        factory.classMap(OAuth2RemoteConsentAttribute.class, OAuth2RemoteConsentAttributeData.class).byDefault().register();
    }

    private void configureOAuth2AuthorizationRequestUriData(MapperFactory factory) {
        factory.classMap(OAuth2AuthorizationUri.class, OAuth2AuthorizationUriData.class).byDefault().register();
    }

    /**
     * Copies clientName and turns each grantable scope into a ScopeAttributeData: absent
     * translated scopes and update times become null, and the consent status is reduced to its
     * granted flag.
     */
    @SuppressWarnings({"java:S1948", "NullAway", "java:S1168"})
    private static class OAuth2LocalConsentAttributeMapper
            extends CustomMapper<OAuth2LocalConsentAttribute, OAuth2LocalConsentAttributeData> {

        @Override
        public void mapAtoB(OAuth2LocalConsentAttribute oAuth2LocalConsentAttribute,
                OAuth2LocalConsentAttributeData oAuth2LocalConsentAttributeData, MappingContext context) {
            oAuth2LocalConsentAttributeData.setClientName(oAuth2LocalConsentAttribute.getClientName());
            // The list keeps the order of getGrantableScopes; an empty source gives an empty list.
            List<OAuth2LocalConsentAttributeData.ScopeAttributeData> grantableScopes = oAuth2LocalConsentAttribute.getGrantableScopes()
                    .stream().map(scope -> new OAuth2LocalConsentAttributeData.ScopeAttributeData(scope.getScope(),
                            scope.getTranslatedScope().orElse(null), scope.getConsentStatus().isGranted(),
                            scope.getUpdatedAt().orElse(null)))
                    .collect(Collectors.toList());
            // The target receives the freshly built list in place of whatever it held.
            oAuth2LocalConsentAttributeData.setGrantableScopes(grantableScopes);
        }
    }

    /**
     * Builds the mobile-only challenge data from the auth URI alone; no other source property
     * reaches the transfer object.
     */
    @SuppressWarnings("java:S1948")
    private static class Airlock2FAMobileOnlyChallengeConverter
            extends CustomConverter<Airlock2FAMobileOnlyChallenge, Airlock2FAMobileOnlyChallengeData> {

        @Override
        public Airlock2FAMobileOnlyChallengeData convert(Airlock2FAMobileOnlyChallenge source,
                Type<? extends Airlock2FAMobileOnlyChallengeData> destinationType, MappingContext mappingContext) {
            return new Airlock2FAMobileOnlyChallengeData(source.getAuthUri().uri());
        }
    }

    /**
     * Renames preSelected to defaultDevice and copies the rest by name.
     */
    private static void configureCrontoPushDeviceChoiceData(MapperFactory factory) {
        factory.classMap(CrontoPushDeviceChoice.class, AuthenticationCrontoPushDeviceData.class).field("preSelected", "defaultDevice").byDefault().register();
    }

    /**
     * The plain and push activation challenges map onto the same transfer type, each copying only
     * properties whose names match.
     */
    private static void configureCrontoActivationChallenge(MapperFactory factory) {
        factory.classMap(CrontoActivationChallenge.class, CrontoActivationChallengeData.class).byDefault().register();
        factory.classMap(CrontoPushActivationChallenge.class, CrontoActivationChallengeData.class).byDefault().register();
    }

    /**
     * Only nextStep travels, read through a method called nextStep instead of a bean getter and
     * written to nextAuthStep; without byDefault every other FlowResult property is ignored.
     */
    private static void configureFlowResultData(MapperFactory factory) {
        factory.classMap(FlowResult.class, AuthenticationFlowResultData.class).field("nextStep:{nextStep}", "nextAuthStep")
                .register();
    }

    /**
     * The anonymous mapper copies each entry of params() into the form post data; nothing else is
     * mapped.
     */
    private static void configureFormPostData(MapperFactory factory) {
        factory.classMap(FormPostParameters.class, FormPostData.class).customize(new CustomMapper<FormPostParameters, FormPostData>() {
                    @Override
                    public void mapAtoB(FormPostParameters parameters, FormPostData formPostData, MappingContext context) {
                        formPostData.putAll(parameters.params());
                    }
                })
                .register();
    }

    /**
     * fieldMap(...).add() pairs jwt with context as field() would; no other property is copied.
     */
    private static void configureExternalizationContextData(MapperFactory factory) {
        factory.classMap(ExternalizationContext.class, ExternalizationContextData.class).fieldMap("jwt", "context").add().register();
    }

    /**
     * Only two properties reach the response, latestSuccessfulLogin as
     * latestSuccessfulAuthentication and name as userId; any other user property stays out because
     * byDefault is absent.
     */
    private static void configureAuthenticationData(MapperFactory factory) {
        factory.classMap(PersistentUser.class, AuthenticationData.class).field("latestSuccessfulLogin", "latestSuccessfulAuthentication")
                .field("name", "userId").register();
    }

    /**
     * Secret-question provisioning data is built by its own converter rather than by a class map.
     */
    private static void configureSecretQuestionsProvision(MapperFactory factory) {
        factory.getConverterFactory().registerConverter(new SecretQuestionsProvisionConverter());
    }

    private static void configureUserDataItemInfoAttributesData(MapperFactory factory) {
        factory.getConverterFactory().registerConverter(new UserDataItemInfoConverter<>());
    }

    /**
     * AuthMtanRegistrationInfoConverter turns a UserDataItemsInfo into mTAN registration data and
     * fails when no number item exists.
     */
    private static void configureAuthMtanRegistrationAttributesData(MapperFactory factory) {
        factory.getConverterFactory().registerConverter(new AuthMtanRegistrationInfoConverter());
    }

    /**
     * Plain name-for-name copy with no renamed properties.
     */
    private static void configureLatestAuthenticationData(MapperFactory factory) {
        factory.classMap(LatestAuthentication.class, LatestAuthenticationData.class).byDefault().register();
    }

    /**
     * Name-for-name copy of the public end-to-end encryption information into its transfer form.
     */
    private static void configureKmsPublicE2eEncryptionInformation(MapperFactory factory) {
        factory.classMap(KmsPublicE2eEncryptionInformation.class,
                KmsPublicE2eEncryptionInformationData.class).byDefault().register();
    }

}
