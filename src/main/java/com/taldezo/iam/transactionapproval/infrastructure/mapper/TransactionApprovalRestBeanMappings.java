/*
 * Registers Orika class maps and one custom converter that turn authentication, device, challenge
 * and flow objects into the transaction-approval REST response beans. All registration happens in
 * the constructor, and the object keeps no state of its own. Most configure methods declare one
 * source/target pair, rename fields whose names differ, and let byDefault copy the fields whose
 * names match. The challenge mapping uses a converter instead, because it builds the target
 * through a builder.
 */
package com.taldezo.iam.transactionapproval.infrastructure.mapper;

import com.taldezo.iam.common.domain.model.auth.ExternalizationContext;
import com.taldezo.iam.common.infrastructure.transfer.response.ExternalizationContextData;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.impl.authen.cronto.CrontoPushDeviceChoice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceCapability;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAOfflineQrCodeChallenge;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoAuthChallenge;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoPushDevice;
import com.taldezo.iam.transactionapproval.api.infrastructure.transfer.response.TransactionApprovalFlowResultData;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.Airlock2FADeviceLegacyCapabilityData;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalAirlock2FADeviceData;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalAirlock2FAOfflineChallengeData;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalCrontoChallengeData;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalCrontoPushDeviceData;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalMtanTokenData;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.CustomMapper;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;
import ma.glasnost.orika.metadata.TypeFactory;

public class TransactionApprovalRestBeanMappings {

    /**
     * Registration is a side effect on the given factory; the new instance holds no reference to
     * it afterwards.
     */
    public TransactionApprovalRestBeanMappings(MapperFactory mapperRegistry) {
        configureAll(mapperRegistry);
    }

    private void configureAll(MapperFactory mapperRegistry) {
        configureMtanTokenDataForMtanChoice(mapperRegistry);
        configureCrontoChallengeData(mapperRegistry);
        configureCrontoPushDeviceChoiceData(mapperRegistry);
        configureFlowResultData(mapperRegistry);
        configureExternalizationContextData(mapperRegistry);
        configureAirlock2FAChallengeData(mapperRegistry);
        configureAirlock2FADeviceData(mapperRegistry);
    }

    /**
     * Maps maskedPhoneNumber to number and preSelected to defaultNumber, and byDefault copies any
     * remaining fields with matching names.
     */
    private void configureMtanTokenDataForMtanChoice(MapperFactory mapperRegistry) {
        mapperRegistry
            .classMap(AuthenticationFailed.MtanChoiceToken.class, TransactionApprovalMtanTokenData.class)
            .field("maskedPhoneNumber", "number")
            .field("preSelected", "defaultNumber")
            .byDefault()
            .register();
    }

    /**
     * Without byDefault, challengeImage is the only target field that gets filled, taken from the
     * nested encodedImage of the source's challengeImage. Other target fields keep their defaults.
     */
    private void configureAirlock2FAChallengeData(MapperFactory mapperRegistry) {
        mapperRegistry
            .classMap(Airlock2FAOfflineQrCodeChallenge.class, TransactionApprovalAirlock2FAOfflineChallengeData.class)
            .field("challengeImage.encodedImage", "challengeImage")
            .register();
    }

    /**
     * Flattens displayName.value into a plain displayName field, and byDefault copies the
     * same-named fields. The custom mapper then adjusts the capability list in place.
     */
    private void configureAirlock2FADeviceData(MapperFactory mapperRegistry) {
        mapperRegistry
            .classMap(Airlock2FAAuthDevice.class, TransactionApprovalAirlock2FADeviceData.class)
            .field("displayName.value", "displayName")
            .byDefault()
            .customize(
                new CustomMapper<Airlock2FAAuthDevice, TransactionApprovalAirlock2FADeviceData>() {
                    @Override
                    public void mapAtoB(
                        Airlock2FAAuthDevice source,
                        TransactionApprovalAirlock2FADeviceData target,
                        MappingContext context
                    ) {
                        // Legacy: mark devices with TOTP capability as MOBILE_TOTP too
                        if (source.getCapabilities().contains(Airlock2FADeviceCapability.TOTP)) {
                            // The target's capability list must be non-null and mutable at this
                            // point, since the entry is added to it directly. For example, a
                            // device whose capabilities contain TOTP ends up with MOBILE_TOTP
                            // added to its target list, and a device without TOTP is left
                            // unchanged.
                            target.getCapabilities().add(Airlock2FADeviceLegacyCapabilityData.MOBILE_TOTP);
                        }
                    }
                }
            )
            .register();
    }

    /**
     * The challenge is handled by a converter instead of a class map, because the converter builds
     * the whole target bean through its builder.
     */
    private void configureCrontoChallengeData(MapperFactory mapperRegistry) {
        mapperRegistry.getConverterFactory().registerConverter(new CrontoChallengeConverter());
    }

    /**
     * Maps preSelected to defaultDevice and deviceId to id, and byDefault copies the rest by
     * matching names.
     */
    private void configureCrontoPushDeviceChoiceData(MapperFactory mapperRegistry) {
        mapperRegistry
            .classMap(CrontoPushDeviceChoice.class, TransactionApprovalCrontoPushDeviceData.class)
            .field("preSelected", "defaultDevice")
            .field("deviceId", "id")
            .byDefault()
            .register();
    }

    /**
     * The expression "nextStep:{nextStep}" reads the property through a method named nextStep. No
     * byDefault is given, so nextStep is the only field mapped.
     */
    private void configureFlowResultData(MapperFactory mapperRegistry) {
        mapperRegistry
            .classMap(FlowResult.class, TransactionApprovalFlowResultData.class)
            .field("nextStep:{nextStep}", "nextStep")
            .register();
    }

    /**
     * Copies jwt into context and nothing else, because add() finishes the single field map and no
     * byDefault follows.
     */
    private void configureExternalizationContextData(MapperFactory mapperRegistry) {
        mapperRegistry
            .classMap(ExternalizationContext.class, ExternalizationContextData.class)
            .fieldMap("jwt", "context")
            .add()
            .register();
    }

    /**
     * Builds TransactionApprovalCrontoChallengeData directly from a challenge, and converts its
     * push devices one by one with the static helper below.
     */
    private static class CrontoChallengeConverter
        extends CustomConverter<CrontoAuthChallenge, TransactionApprovalCrontoChallengeData> {

        @Override
        public TransactionApprovalCrontoChallengeData convert(
            CrontoAuthChallenge crontoAuthChallenge,
            Type<? extends TransactionApprovalCrontoChallengeData> destinationType,
            MappingContext mappingContext
        ) {
            // An absent secure channel challenge becomes "-" instead of null. An empty push device
            // list yields an empty list.
            return TransactionApprovalCrontoChallengeData.builder()
                .challengeImage(crontoAuthChallenge.getBase64Cryptogram())
                .secureChannelChallenge(crontoAuthChallenge.getSecureChannelChallenge().orElse("-"))
                .onlineValidation(crontoAuthChallenge.isOnlineValidation())
                .pushed(crontoAuthChallenge.isPushed())
                .pushDevices(
                    crontoAuthChallenge
                        .getPushDevices()
                        .stream()
                        .map(CrontoChallengeConverter::convert)
                        .toList()
                )
                .build();
        }

        @Override
        public boolean canConvert(Type<?> sourceType, Type<?> destinationType) {
            // The converter accepts exactly its own source type, with a destination of either
            // Object or the data class. It therefore also applies when a challenge is mapped to an
            // untyped Object destination.
            Type<Object> objectType = TypeFactory.valueOf(Object.class);
            Type<TransactionApprovalCrontoChallengeData> transactionApprovalCrontoChallengeDataType =
                TypeFactory.valueOf(TransactionApprovalCrontoChallengeData.class);
            return (
                this.sourceType.equals(sourceType) &&
                (
                    destinationType.equals(objectType) ||
                    destinationType.equals(transactionApprovalCrontoChallengeDataType)
                )
            );
        }

        /**
         * An absent label or platform is set to null in the result, while id is copied as is.
         */
        private static TransactionApprovalCrontoChallengeData.CrontoPushDeviceData convert(CrontoPushDevice crontoPushDevice) {
            return TransactionApprovalCrontoChallengeData.CrontoPushDeviceData.builder()
                .id(crontoPushDevice.id())
                .label(crontoPushDevice.label().orElse(null))
                .platform(crontoPushDevice.platform().orElse(null))
                .build();
        }
    }
}
