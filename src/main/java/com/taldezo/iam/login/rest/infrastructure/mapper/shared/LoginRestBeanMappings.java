/*
 * Registers on one Orika mapper factory the class maps that turn login domain objects into REST
 * transfer data: mTAN choice tokens, Cronto devices and deactivation challenges, externalization
 * contexts, persistent users and flow information. All work happens in the constructor, so
 * creating an instance is what makes these mappings available on that factory. Some maps copy
 * same-named properties by default and adjust a few; others map only the fields or custom steps
 * they name.
 */
package com.taldezo.iam.login.rest.infrastructure.mapper.shared;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.auth.ExternalizationContext;
import com.taldezo.iam.common.infrastructure.transfer.response.ExternalizationContextData;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoDeactivationChallenge;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoPushNotificationStatus;
import com.taldezo.iam.flow.domain.model.FlowInformation;
import com.taldezo.iam.login.rest.infrastructure.transfer.FlowInformationData;
import com.taldezo.iam.login.rest.infrastructure.transfer.FlowInformationType;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyCrontoDeviceActivationCompletedData;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyCrontoDeviceData;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyCrontoDeviceDeletionChallengeData;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyCrontoDevicePushNotificationState;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyMtanTokenData;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.UserData;

import ma.glasnost.orika.CustomMapper;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;

public final class LoginRestBeanMappings {

    /**
     * Nothing is stored, so the instance serves no purpose beyond registering during construction.
     */
    public LoginRestBeanMappings(MapperFactory factory) {
        configureAll(factory);
    }

    /**
     * Registration order makes no difference here, as each call maps a different source and target
     * pair.
     */
    private void configureAll(MapperFactory factory) {
        configureMyMtanTokenDataForMtanChoice(factory);
        configureMyCrontoDeviceData(factory);
        configureMyCrontoDeviceActivationCompletedData(factory);
        configureExternalizationContextData(factory);
        configureUserData(factory);
        configureDeactivationChallenge(factory);
        configureFlowInformationData(factory);
    }

    private void configureMyMtanTokenDataForMtanChoice(MapperFactory factory) {
        // The two field mappings rename the masked phone number and the pre-selection flag;
        // byDefault then copies every remaining property whose name matches on both sides.
        factory.classMap(AuthenticationFailed.MtanChoiceToken.class, MyMtanTokenData.class)
                .field("maskedPhoneNumber", "number")
                .field("preSelected", "defaultNumber")
                .byDefault()
                .register();
    }

    private void configureDeactivationChallenge(MapperFactory factory) {
        // Without byDefault no property is copied automatically; the target gets only what the
        // custom mapper sets.
        factory.classMap(CrontoDeactivationChallenge.class, MyCrontoDeviceDeletionChallengeData.class)
                .customize(new CustomMapper<CrontoDeactivationChallenge, MyCrontoDeviceDeletionChallengeData>() {
                    @Override
                    public void mapAtoB(CrontoDeactivationChallenge challenge, MyCrontoDeviceDeletionChallengeData data, MappingContext context) {
                        // The screen cryptogram is sent as a base64 image; the raw challenge
                        // string is set only when present, otherwise the secure channel challenge
                        // keeps whatever the target already held.
                        data.setChallengeImage(challenge.getCryptogramForScreen().base64image());
                        challenge.getRawChallengeString().ifPresent(data::setSecureChannelChallenge);
                    }
                })
                .register();
    }

    private void configureMyCrontoDeviceData(MapperFactory factory) {
        // byDefault copies matching properties first and the custom mapper runs afterwards, so its
        // explicit setters decide display id, label, dates, enabled flag and push state even where
        // names would also match.
        factory.classMap(CrontoDeviceToken.class, MyCrontoDeviceData.class)
                .byDefault()
                .customize(new CustomMapper<CrontoDeviceToken, MyCrontoDeviceData>() {
                    @Override
                    public void mapAtoB(CrontoDeviceToken crontoDeviceToken, MyCrontoDeviceData myCrontoDeviceData, MappingContext context) {
                        myCrontoDeviceData.setDisplayId(crontoDeviceToken.getDeviceIdForDisplay());
                        myCrontoDeviceData.setLabel(crontoDeviceToken.getCustomName());
                        myCrontoDeviceData.setActivationDate(crontoDeviceToken.getActivationDate());
                        myCrontoDeviceData.setFirstUsageDate(crontoDeviceToken.getFirstUsageDate());
                        myCrontoDeviceData.setLastUsageDate(crontoDeviceToken.getLatestUsageDate());
                        myCrontoDeviceData.setEnabled(crontoDeviceToken.isActive());
                        // The push state bundles the raw status, whether push is allowed, and a
                        // flag that is true only when the status equals ENABLED.
                        myCrontoDeviceData.setPushNotificationState(new MyCrontoDevicePushNotificationState(
                                crontoDeviceToken.getPushNotificationStatus().getStatus(),
                                crontoDeviceToken.isPushNotificationAllowed(),
                                crontoDeviceToken.getPushNotificationStatus().equals(CrontoPushNotificationStatus.ENABLED)));
                        // Platform type is optional; when it is absent the target's platform type
                        // is left untouched.
                        if (crontoDeviceToken.getPlatformType().isPresent()) {
                            myCrontoDeviceData.setPlatformType(crontoDeviceToken.getPlatformType().get().getIdentifier());
                        }
                    }
                })
                .register();
    }

    private void configureMyCrontoDeviceActivationCompletedData(MapperFactory factory) {
        // Repeats the device mapping step for step, for the data returned once activation
        // completes; the two maps are separate, so a change to one does not reach the other.
        factory.classMap(CrontoDeviceToken.class, MyCrontoDeviceActivationCompletedData.class)
                .byDefault()
                .customize(new CustomMapper<CrontoDeviceToken, MyCrontoDeviceActivationCompletedData>() {
                    @Override
                    public void mapAtoB(CrontoDeviceToken crontoDeviceToken, MyCrontoDeviceActivationCompletedData myCrontoDeviceData, MappingContext context) {
                        myCrontoDeviceData.setDisplayId(crontoDeviceToken.getDeviceIdForDisplay());
                        myCrontoDeviceData.setLabel(crontoDeviceToken.getCustomName());
                        myCrontoDeviceData.setActivationDate(crontoDeviceToken.getActivationDate());
                        myCrontoDeviceData.setFirstUsageDate(crontoDeviceToken.getFirstUsageDate());
                        myCrontoDeviceData.setLastUsageDate(crontoDeviceToken.getLatestUsageDate());
                        myCrontoDeviceData.setEnabled(crontoDeviceToken.isActive());
                        myCrontoDeviceData.setPushNotificationState(new MyCrontoDevicePushNotificationState(
                                crontoDeviceToken.getPushNotificationStatus().getStatus(),
                                crontoDeviceToken.isPushNotificationAllowed(),
                                crontoDeviceToken.getPushNotificationStatus().equals(CrontoPushNotificationStatus.ENABLED)));
                        if (crontoDeviceToken.getPlatformType().isPresent()) {
                            myCrontoDeviceData.setPlatformType(crontoDeviceToken.getPlatformType().get().getIdentifier());
                        }
                    }
                })
                .register();
    }

    private void configureExternalizationContextData(MapperFactory factory) {
        // Only jwt is mapped, onto context; without byDefault no other property is copied.
        factory.classMap(ExternalizationContext.class, ExternalizationContextData.class)
                .fieldMap("jwt", "context")
                .add()
                .register();
    }

    private void configureUserData(MapperFactory factory) {
        // Renames the two login timestamps to authentication timestamps; with no byDefault these
        // are the only properties mapped.
        factory.classMap(PersistentUser.class, UserData.class)
                .field("latestSuccessfulLogin", "latestSuccessfulAuthentication")
                .field("secondLatestSuccessfulLogin", "secondLatestSuccessfulAuthentication")
                .register();
    }

    private void configureFlowInformationData(MapperFactory factory) {
        factory.classMap(FlowInformation.class, FlowInformationData.class)
                .customize(new CustomMapper<FlowInformation, FlowInformationData>() {
                    @Override
                    public void mapAtoB(FlowInformation flowInformation, FlowInformationData flowInformationData, MappingContext context) {
                        // The type goes through the fixed table in getFlowInformationType, so an
                        // unlisted flow type makes the whole mapping fail.
                        FlowInformationType flowInformationType = getFlowInformationType(flowInformation);
                        flowInformationData.setFlowType(flowInformationType);
                        // Only flow type and next step are set on the target; the next step
                        // travels as its name string.
                        flowInformationData.setNextStep(flowInformation.getNextStep().name());
                    }
                })
                .register();
    }

    /**
     * Translates by the flow type's name, e.g. SELF_SERVICE becomes PROTECTED_SELF_SERVICE and
     * AUTHENTICATION_AND_AUTHORIZATION becomes AUTHENTICATION.
     */
    private FlowInformationType getFlowInformationType(FlowInformation flowInformation) {
        switch (flowInformation.getFlowType().name()) {
            case "SELF_SERVICE":
                return FlowInformationType.PROTECTED_SELF_SERVICE;
            case "PUBLIC_SELF_SERVICE":
                return FlowInformationType.PUBLIC_SELF_SERVICE;
            case "USER_SELF_REG":
                return FlowInformationType.USER_SELF_REGISTRATION;
            case "TECH_CLIENT_REG":
                return FlowInformationType.TECH_CLIENT_REGISTRATION;
            case "AUTHENTICATION_AND_AUTHORIZATION":
                return FlowInformationType.AUTHENTICATION;
            // Any name without a case throws a FailureException, so a new flow type needs its own
            // case here before it can be mapped.
            default:
                throw new FailureException("No mapping for unknown flow type");
        }
    }
}
