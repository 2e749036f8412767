/*
 * Registers the Orika mappings that turn admin-side 2FA domain objects into response data: user
 * accounts, app and hardware devices, activation letters and letter orders. Factor sets are
 * converted by three named instances of one converter class. Each instance is bound by its id to a
 * single field, because each target list holds a different element type. Two more converters are
 * registered for every field of their types: one turns an optional hardware activation code into
 * its string and back, and one turns an optional account status into its data value. Activation
 * letters are filled entirely by a custom mapper.
 */
package com.taldezo.iam.admin.infrastructure.mapper.prot;

import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAActivationLetterViewer;
import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAAdminAppDevice;
import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAUserAccount;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.Airlock2FAActivationLetterData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.Airlock2FAActivationLetterOrderData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.Airlock2FAAppDeviceData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.Airlock2FAConfidentialActivationData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.Airlock2FAUserAccountData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserAirlock2FAHardwareDeviceData;
import com.taldezo.iam.common.infrastructure.transfer.response.Airlock2FAAppDeviceFactorData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAHardwareTokenActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCodeShort;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrder;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.CustomMapper;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.BidirectionalConverter;
import ma.glasnost.orika.metadata.Type;

/**
 * Defines the admin airlock 2FA token mappers.
 */
public class AdminAirlock2FAMapper {

    /**
     * Creates a new instance and registers the mappings in the provided {@link MapperFactory}.
     *
     * @param mapperFactory the factory to register the mappings in
     */
    public AdminAirlock2FAMapper(MapperFactory mapperFactory) {
        configure(mapperFactory);
    }

    /**
     * Each named converter's id is the target element's class name followed by "Converter", which
     * keeps the three factor-set converters distinct. A fieldMap that names an id uses only that
     * converter.
     */
    @SuppressWarnings("java:S1874") // ignore deprecated "field" usage since they are the default and not explicitly configured
    private void configure(MapperFactory mapperFactory) {
        final String accountAllowedFactorsConverter = Airlock2FAUserAccountData.AllowedFactorData.class.getName() + "Converter";
        // required strange generic cast due to orika not properly handling generics
        mapperFactory.getConverterFactory()
            .<Airlock2FAFactorSet, List<Airlock2FAUserAccountData.AllowedFactorData>>registerConverter(accountAllowedFactorsConverter,
                new Airlock2FAFactorSetConverter<>(Airlock2FAUserAccountData.AllowedFactorData::valueOf));
        // The account's nested userAttributes are flattened into top-level fields of the data
        // object. allowedFactors goes through the named converter, and byDefault copies any
        // remaining same-named properties.
        mapperFactory.classMap(Airlock2FAUserAccount.class, Airlock2FAUserAccountData.class)
            .field("userAttributes.displayName", "displayName")
            .field("userAttributes.createdAt", "createdAt")
            .field("userAttributes.updatedAt", "updatedAt")
            .field("userAttributes.failedAttempts", "failedAttempts")
            .field("userAttributes.maxFailedAttempts", "maxFailedAttempts")
            .fieldMap("userAttributes.allowedFactors", "allowedFactors").converter(accountAllowedFactorsConverter).add()
            .field("userAttributes.status", "status")
            .byDefault()
            .register();

        // There is no byDefault here, so the fields of the letter data are set only by
        // Airlock2FAActivationLetterMapper.
        mapperFactory.classMap(Airlock2FAActivationLetterViewer.class, Airlock2FAActivationLetterData.class)
            .customize(new Airlock2FAActivationLetterMapper())
            .register();

        final String appDeviceFactorsConverter = Airlock2FAAppDeviceFactorData.class.getName() + "Converter";
        // required strange generic cast due to orika not properly handling generics
        mapperFactory.getConverterFactory()
            .<Airlock2FAFactorSet, List<Airlock2FAAppDeviceFactorData>>registerConverter(appDeviceFactorsConverter,
                new Airlock2FAFactorSetConverter<>(Airlock2FAAppDeviceFactorData::valueOf));
        // The device's type is renamed to deviceType, and its factor set becomes a list of app
        // device factor data.
        mapperFactory.classMap(Airlock2FAAdminAppDevice.class, Airlock2FAAppDeviceData.class)
            .field("type", "deviceType")
            .fieldMap("supportedFactors", "supportedFactors").converter(appDeviceFactorsConverter).add()
            .byDefault()
            .register();

        // These two converters are registered without an id, so they apply to any field pair whose
        // types match theirs in every class map of this factory.
        mapperFactory.getConverterFactory().registerConverter(new Airlock2FAHardwareTokenActivationCodeConverter());
        mapperFactory.getConverterFactory().registerConverter(new Airlock2FAAccountStatusConverter());
        final String hardwareDeviceFactorsConverter = UserAirlock2FAHardwareDeviceData.HardwareDeviceFactorData.class.getName() + "Converter";
        // required strange generic cast due to orika not properly handling generics
        mapperFactory.getConverterFactory()
            .<Airlock2FAFactorSet, List<UserAirlock2FAHardwareDeviceData.HardwareDeviceFactorData>>registerConverter(hardwareDeviceFactorsConverter,
                new Airlock2FAFactorSetConverter<>(UserAirlock2FAHardwareDeviceData.HardwareDeviceFactorData::valueOf));
        // The hardware device's display name is a wrapper, and its value is copied into a plain
        // displayName field.
        mapperFactory.classMap(Airlock2FAAdminHardwareDevice.class, UserAirlock2FAHardwareDeviceData.class)
            .field("displayName.value", "displayName")
            .fieldMap("supportedFactors", "supportedFactors").converter(hardwareDeviceFactorsConverter).add()
            .byDefault()
            .register();


        // byDefault copies the same-named properties, and creator is mapped explicitly to
        // orderedBy.
        mapperFactory.classMap(Airlock2FAActivationLetterOrder.class, Airlock2FAActivationLetterOrderData.class)
            .byDefault()
            .fieldMap("creator", "orderedBy").add() // map the creator to orderedBy
            .register();
    }

    /**
     * Turns a factor set into a list of response values in the set's stream order. Each factor's
     * name() is passed to the given factory, except OFFLINE_QR_CODE, which is passed as "QR_CODE".
     * For example, a set holding only OFFLINE_QR_CODE yields a one-element list containing
     * factory("QR_CODE"). An empty set yields an empty list.
     */
    @SuppressWarnings("MissingJavadocType")
    private static class Airlock2FAFactorSetConverter<T> extends CustomConverter<Airlock2FAFactorSet, List<T>> {
        /**
         * Builds one target element from a factor name, such as the valueOf lookup passed in
         * configure.
         */
        private final Function<String, T> factory;

        Airlock2FAFactorSetConverter(Function<String, T> factory) {
            this.factory = factory;
        }

        @Override
        public List<T> convert(Airlock2FAFactorSet source, Type<? extends List<T>> destinationType, MappingContext mappingContext) {
            return source.stream()
                .map(factor -> (factor == Airlock2FAFactor.OFFLINE_QR_CODE) ? "QR_CODE" : factor.name())
                .map(factory)
                .collect(Collectors.toList());
        }
    }

    /**
     * Copies the letter's creation and expiry instants into Date fields and copies its shortened
     * activation code. The confidential data (full activation code, QR image and optional short
     * code) is set only when the letter yields it; otherwise that field is left unset. A missing
     * short code becomes null inside the confidential data.
     */
    private static class Airlock2FAActivationLetterMapper extends CustomMapper<Airlock2FAActivationLetterViewer, Airlock2FAActivationLetterData> {

        @Override
        public void mapAtoB(Airlock2FAActivationLetterViewer letter, Airlock2FAActivationLetterData dto, MappingContext context) {
            // Date.from throws on a null instant, so created() and expires() must both return a
            // value.
            dto.setCreatedAt(Date.from(letter.created()));
            dto.setExpiresAt(Date.from(letter.expires()));
            dto.setShortenedActivationCode(letter.shortenedActivationCode());

            letter.retrieveConfidentialActivation()
                .ifPresent(c -> dto.setConfidential(new Airlock2FAConfidentialActivationData(
                    c.getActivationCode().getValue(),
                    c.getActivationQrCode().getEncodedImage(),
                    c.getActivationCodeShort().map(Airlock2FAActivationCodeShort::getValue).orElse(null)
            )));
        }
    }

    /**
     * Converts between an optional hardware token activation code and its string in both
     * directions. An empty Optional becomes null, a null string becomes an empty Optional, and a
     * present value maps to its code.
     */
    private static class Airlock2FAHardwareTokenActivationCodeConverter extends BidirectionalConverter<Optional<Airlock2FAHardwareTokenActivationCode>, String> {
        @Override
        public String convertTo(Optional<Airlock2FAHardwareTokenActivationCode> source, Type<String> destinationType, MappingContext mappingContext) {
            return source
                .map(Airlock2FAHardwareTokenActivationCode::getCode)
                .orElse(null);
        }

        @Override
        public Optional<Airlock2FAHardwareTokenActivationCode> convertFrom(String source, Type<Optional<Airlock2FAHardwareTokenActivationCode>> destinationType, MappingContext mappingContext) {
            return Optional.ofNullable(source)
                .map(Airlock2FAHardwareTokenActivationCode::airlock2FAHardwareTokenActivationCode);
        }
    }

    /**
     * Maps an empty status to null and a present one to the status data of the same name.
     */
    private static class Airlock2FAAccountStatusConverter extends CustomConverter<Optional<Airlock2FAAccountStatus>, Airlock2FAUserAccountData.Airlock2FAAccountStatusData> {
        @Override
        public Airlock2FAUserAccountData.Airlock2FAAccountStatusData convert(Optional<Airlock2FAAccountStatus> source,
            Type<? extends Airlock2FAUserAccountData.Airlock2FAAccountStatusData> destinationType, MappingContext mappingContext) {
            return source
                .map(status -> Airlock2FAUserAccountData.Airlock2FAAccountStatusData.valueOf(status.name()))
                .orElse(null);
        }
    }

}
