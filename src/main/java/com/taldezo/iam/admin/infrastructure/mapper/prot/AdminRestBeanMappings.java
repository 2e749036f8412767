/*
 * Registers Orika class maps and custom mappers that turn domain objects into the REST transfer
 * objects the admin API returns, and turn a few requests back into domain objects. Covered are
 * users, lock states, login statistics, passwords, OTP and device tokens, secret questions, SMS
 * delivery status, licenses, logs and maintenance messages. The constructor calls configureAll
 * once, and each configure method registers its maps on the supplied MapperFactory. Most maps
 * first copy same-named properties by default, and a CustomMapper then sets or overrides the
 * fields that need conversion. Maps that share a source type are chained through empty source
 * expressions, so one PersistentUser or AuthUserBean also fills the nested objects built from it.
 * Device views additionally yield JSON:API relationship metadata that links devices to each other
 * and to their assigned users.
 */
package com.taldezo.iam.admin.infrastructure.mapper.prot;

import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.data.Relationship;
import ch.ergon.restal.jsonapi.document.data.ResourceIdentifier;

import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpDeviceId;
import com.taldezo.iam.admin.domain.model.maintenancemessage.MaintenanceMessage;
import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpTokenQrCodeView;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpAssignment;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpDevice;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpDeviceUserView;
import com.taldezo.iam.admin.infrastructure.transfer.request.MaintenanceMessageRequest;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.UserLockRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.LicenseData;
import com.taldezo.iam.admin.infrastructure.transfer.response.LicenseValidationWarningData;
import com.taldezo.iam.admin.infrastructure.transfer.response.LogsData;
import com.taldezo.iam.admin.infrastructure.transfer.response.MaintenanceMessageData;
import com.taldezo.iam.admin.infrastructure.transfer.response.SmsDeliveryStatusData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.LockData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserLockData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserStatisticsData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.CrontoActivationCodeData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.CrontoConfidentialActivationData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.CrontoDeviceData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.EnforcePasswordChangeData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.OrderPasswordData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.SecretQuestionData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserAuthenticationMethodData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserHotpTokenData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserMtanTokenData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserOathOtpTokenSecretData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserPasswordData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserTotpTokenData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserVascoDeviceData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserVascoTokenActivationLetterOrderStatusData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.VascoAssigneeRelationshipMetadata;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.VascoDeviceData;
import com.taldezo.iam.base.infrastructure.mapper.jsonapi.ResourceObjectMetaData;
import com.taldezo.iam.base.misc.date.LocalDateHelper;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.logs.Log;
import com.taldezo.iam.common.domain.model.mtan.MtanItemView;
import com.taldezo.iam.common.domain.model.token.oathotp.HotpToken;
import com.taldezo.iam.common.domain.model.token.oathotp.TotpToken;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestion;
import com.taldezo.iam.common.domain.model.user.UserLockState;
import com.taldezo.iam.common.infrastructure.mapper.ConverterId;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.cronto.Cryptogram;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterTokenData;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.license.domain.model.verification.warnings.LicenseWarning;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ma.glasnost.orika.CustomMapper;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.BidirectionalConverter;
import ma.glasnost.orika.metadata.ClassMapBuilder;
import ma.glasnost.orika.metadata.Type;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.Validate;

/**
 * Keeps no reference to the factory, so its only effect is the set of class maps and the named
 * converter it leaves registered on that factory.
 */
public final class AdminRestBeanMappings {

    /**
     * Name under which OptionalLocationConverter is registered and then looked up by both
     * maintenance message location field maps, so the registration and the lookups must use this
     * same constant.
     */
    private static final String OPTIONAL_LOCATION_CONVERTER = "optionalLocationConverter";

    /**
     * Does all its work during construction; callers only need to create the instance with the
     * factory that will later produce the mappers.
     */
    public AdminRestBeanMappings(MapperFactory mapperFactory) {
        configureAll(mapperFactory);
    }

    /**
     * Each configure method is independent and touches only its own type pairs, so adding a new
     * mapping means adding one call here.
     */
    private void configureAll(MapperFactory mapperFactory) {
        configureUser(mapperFactory);
        configureUserLockRequest(mapperFactory);
        configureUserLockData(mapperFactory);
        configureUserAuthenticationMethod(mapperFactory);
        configureUserStatistics(mapperFactory);
        configureUserPasswordData(mapperFactory);
        configureUserMtan(mapperFactory);
        configureUserOathOtp(mapperFactory);
        configureUserCronto(mapperFactory);
        configureUserVasco(mapperFactory);
        configureSecretQuestionData(mapperFactory);
        configureSmsDeliveryStatus(mapperFactory);
        configureLicense(mapperFactory);
        configureLog(mapperFactory);
        configureMaintenanceMessage(mapperFactory);
    }

    /**
     * The empty source expressions map the user object itself into the nested statistics and
     * authenticationMethod properties, which the PersistentUser maps registered in
     * configureUserStatistics and configureUserAuthenticationMethod then fill. Excluding
     * contextData keeps byDefault from copying that property into the response.
     */
    private void configureUser(MapperFactory mapperFactory) {
        mapperFactory.classMap(PersistentUser.class, UserData.class)
                .field("", "statistics")
                .field("", "authenticationMethod")
                .exclude("contextData")
                .byDefault()
                .customize(new PersistentUserUserDataMapper())
                .register();
    }

    /**
     * Runs after the default field copying and adds a lock object only for locked users; an
     * unlocked user leaves lock unset.
     */
    private static final class PersistentUserUserDataMapper extends CustomMapper<PersistentUser, UserData> {
        @Override
        public void mapAtoB(final PersistentUser user, UserData data, final MappingContext context) {
            if (user.isLocked()) {
                // The lock pairs the reason with the date, both read from the user at mapping
                // time.
                data.setLock(new LockData(user.getLockReason(), user.getLockDate()));
            }
        }
    }

    private void configureUserLockRequest(MapperFactory mapperFactory) {
        // Maps the incoming lock request onto the user, sending the request's reason into the
        // user's lockReason property alongside the same-named properties copied by default.
        mapperFactory.classMap(UserLockRequest.class, PersistentUser.class)
                .byDefault()
                .field("reason", "lockReason")
                .register();
    }

    private void configureUserLockData(MapperFactory mapperFactory) {
        // The reason goes out as its resource key; an absent reason stays unset.
        mapperFactory.classMap(UserLockState.class, UserLockData.class)
                .exclude("reason")
                .byDefault()
                .customize(new CustomMapper<UserLockState, UserLockData>() {
                    @Override
                    public void mapAtoB(UserLockState state, UserLockData data, MappingContext context) {
                        data.setReason(state.getReason().map(LockReason::getResourceKey).orElse(null));
                    }
                })
                .register();
    }

    private void configureUserAuthenticationMethod(MapperFactory mapperFactory) {
        // Has no byDefault, so only authMethod is copied (as activeMethod) and every other field
        // comes from the custom mapper below.
        mapperFactory.classMap(PersistentUser.class, UserAuthenticationMethodData.class)
                .field("authMethod", "activeMethod")
                .customize(new PersistentUserUserAuthenticationMethodMapper())
                .register();
    }

    /**
     * Adds migration details when the user has several next methods, and adds extra active method
     * values when the caller supplies the key list through the mapping context.
     */
    private static final class PersistentUserUserAuthenticationMethodMapper
            extends CustomMapper<PersistentUser, UserAuthenticationMethodData> {
        @Override
        public void mapAtoB(final PersistentUser user, UserAuthenticationMethodData authenticationMethod,
                final MappingContext context) {
            // A migration is reported only when at least one next method is set; its until date is
            // the user's migration date.
            if (!user.getMultipleNextAuthMethods().isEmpty()) {
                final UserAuthenticationMethodData.UserAuthenticationMethodMigration migration =
                        new UserAuthenticationMethodData.UserAuthenticationMethodMigration();
                migration.setNextMethods(user.getMultipleNextAuthMethods());
                migration.setUntil(user.getAuthMigrationDate());
                authenticationMethod.setMigration(migration);
            }
            // The caller must put this list into the MappingContext properties; without it the
            // additional methods stay unset instead of becoming an empty map.
            final List<String> additionalActiveAuthMethodKeys =
                    (List<String>) context.getProperty("additionalActiveAuthMethodKeys");
            if (additionalActiveAuthMethodKeys != null) {
                final Map<String, String> map = Maps.newHashMap();
                // For keys ["a", "b"] and context data holding only a = "x", the result is {a:
                // "x", b: null}, because a missing key still gets an entry. A value that is not a
                // String fails the cast with ClassCastException.
                for (final String key : additionalActiveAuthMethodKeys) {
                    map.put(key, (String) user.getContextData().get(key));
                }
                authenticationMethod.setAdditionalActiveAuthMethods(map);
            }
        }
    }

    private void configureUserStatistics(MapperFactory mapperFactory) {
        // Fills the nested loginHistory and selfService objects from the same user. The session id
        // fields and both failed-login views are routed into loginHistory by explicit dotted
        // paths, since their names differ between the two types.
        mapperFactory.classMap(PersistentUser.class, UserStatisticsData.class)
                .field("", "loginHistory")
                .field("", "selfService")
                .field("lastKnownGlobalSessionID", "loginHistory.lastAirlockSessionId")
                .field("lastGlobalSessionIDUpdate", "loginHistory.lastAirlockSessionIdUpdate")
                .field("allFailedLogins.failedLoginCounters",
                        "loginHistory.failedLoginsByAuthenticationMethod")
                .field("allFailedLogins.latestFailedLoginAttempts",
                        "loginHistory.latestFailedLoginAttemptsByAuthenticationMethod")
                .byDefault()
                .register();
    }

    private void configureUserPasswordData(MapperFactory mapperFactory) {
        // passwordPresent is read through the existsPasswordForUser getter with no setter, and
        // fieldAToB keeps it one-way. The two empty-source fields build orderPassword and
        // enforcePasswordChange from the same bean through the two maps below.
        mapperFactory.classMap(AuthUserBean.class, UserPasswordData.class)
                .fieldAToB("passwordPresent:{existsPasswordForUser| }", "passwordPresent")
                .field("latestPasswordChangeTimestamp", "mostRecentPasswordChange")
                .field("passwordGenerationDate", "mostRecentPasswordGeneration")
                .field("", "orderPassword")
                .field("", "enforcePasswordChange")
                .byDefault()
                .register();
        // Used for the nested orderPassword object: order date, ordering user and order flag come
        // from differently named bean properties.
        mapperFactory.classMap(AuthUserBean.class, OrderPasswordData.class)
                .field("passwordOrderDate", "orderDate")
                .field("passwordOrderUser", "issuer")
                .field("orderPasswordFlag", "ordered")
                .byDefault()
                .register();
        // Used for the nested enforcePasswordChange object: the next enforced change time becomes
        // changeAfter, and the forced flag becomes enforceChange.
        mapperFactory.classMap(AuthUserBean.class, EnforcePasswordChangeData.class)
                .field("nextEnforcedChangeTimestamp", "changeAfter")
                .field("passwordChangeForced", "enforceChange")
                .byDefault()
                .register();
    }

    private void configureUserMtan(MapperFactory mapperFactory) {
        // The flash SMS setting is renamed to flash; all other same-named properties are copied by
        // default.
        mapperFactory.classMap(MtanItemView.class, UserMtanTokenData.class)
                .field("sendSmsAsFlash", "flash")
                .byDefault()
                .register();
    }

    private void configureUserOathOtp(MapperFactory mapperFactory) {
        // Both OATH token types copy same-named properties first, then their custom mapper adds
        // the secret block when a shared secret exists.
        mapperFactory.classMap(TotpToken.class, UserTotpTokenData.class)
                .byDefault()
                .customize(new TotpTokenMapper())
                .register();
        mapperFactory.classMap(HotpToken.class, UserHotpTokenData.class)
                .byDefault()
                .customize(new HotpTokenMapper())
                .register();
    }

    /**
     * Without a shared secret the secret field stays unset, so responses only expose secret
     * material for tokens that still hold it.
     */
    private static final class TotpTokenMapper extends CustomMapper<TotpToken, UserTotpTokenData> {
        @Override
        public void mapAtoB(final TotpToken totpToken, UserTotpTokenData tokenData, final MappingContext context) {
            if (totpToken.getSharedSecret().isPresent()) {
                // A present shared secret requires both encodings; if either is missing,
                // Validate.isTrue throws IllegalArgumentException and the whole mapping fails.
                Validate.isTrue(totpToken.getSecretBase32().isPresent());
                Validate.isTrue(totpToken.getSecretHex().isPresent());
                // The QR code data URI is rendered from the token itself by the default QR code
                // view, not from the base32 string built here.
                final UserOathOtpTokenSecretData secretData = UserOathOtpTokenSecretData.builder()
                        .base32(totpToken.getSecretBase32().get())
                        .qrCodeDataUri(OathOtpTokenQrCodeView.defaultView().dataUriOf(totpToken).toString())
                        .hex(totpToken.getSecretHex().get())
                        .build();
                tokenData.setSecret(secretData);
            }
        }
    }

    /**
     * Same rules as TotpTokenMapper: the secret block needs a shared secret plus both encodings,
     * and otherwise fails with IllegalArgumentException.
     */
    private static final class HotpTokenMapper extends CustomMapper<HotpToken, UserHotpTokenData> {
        @Override
        public void mapAtoB(final HotpToken hotpToken, UserHotpTokenData tokenData, final MappingContext context) {
            if (hotpToken.getSharedSecret().isPresent()) {
                Validate.isTrue(hotpToken.getSecretBase32().isPresent());
                Validate.isTrue(hotpToken.getSecretHex().isPresent());
                final UserOathOtpTokenSecretData secretData = UserOathOtpTokenSecretData.builder()
                        .base32(hotpToken.getSecretBase32().get())
                        .qrCodeDataUri(OathOtpTokenQrCodeView.defaultView().dataUriOf(hotpToken).toString())
                        .hex(hotpToken.getSecretHex().get())
                        .build();
                tokenData.setSecret(secretData);
            }
        }
    }

    private void configureUserCronto(MapperFactory mapperFactory) {
        // Default copying runs first, then the custom mappers overwrite the fields whose names or
        // types differ.
        mapperFactory.classMap(CrontoDeviceToken.class, CrontoDeviceData.class)
                .byDefault()
                .customize(new CrontoDeviceTokenMapper())
                .register();
        mapperFactory.classMap(CrontoLetterTokenData.class, CrontoActivationCodeData.class)
                .byDefault()
                .customize(new CrontoLetterTokenMapper())
                .register();
    }

    /**
     * Sets each response field explicitly from the device token's getters, overriding anything
     * byDefault copied under the same name.
     */
    private static final class CrontoDeviceTokenMapper extends CustomMapper<CrontoDeviceToken, CrontoDeviceData> {
        @Override
        public void mapAtoB(final CrontoDeviceToken deviceToken, CrontoDeviceData tokenData,
                final MappingContext context) {
            tokenData.setDisplayId(deviceToken.getDeviceIdForDisplay());
            tokenData.setLabel(deviceToken.getCustomName());
            // An unknown platform is sent as null instead of an identifier string.
            tokenData.setPlatform(deviceToken.getPlatformType().map(CrontoHandler.PlatformType::getIdentifier).orElse(null));
            tokenData.setActivationDate(deviceToken.getActivationDate());
            tokenData.setFirstUsage(deviceToken.getFirstUsageDate());
            tokenData.setLastUsage(deviceToken.getLatestUsageDate());
            tokenData.setNumberOfUsages(deviceToken.getTotalUsages());
            tokenData.setEnabled(deviceToken.isActive());
            // The push notification status object is dereferenced directly, so it must be non-null
            // for every device token.
            tokenData.setPushNotificationsStatus(deviceToken.getPushNotificationStatus().getStatus());
        }
    }

    /**
     * Converts activation letter data into the activation code response, including the validity
     * window, usage counters and printing history.
     */
    private static final class CrontoLetterTokenMapper
            extends CustomMapper<CrontoLetterTokenData, CrontoActivationCodeData> {
        @Override
        public void mapAtoB(final CrontoLetterTokenData letterTokenData, CrontoActivationCodeData tokenData,
                final MappingContext context) {
            // Platforms are sent as their identifier strings; see getAllowedPlatforms.
            tokenData.setAllowedPlatforms(getAllowedPlatforms(letterTokenData));
            // -1 stands for an unlimited number of activations
            tokenData.setAllowedNumberOfActivations(
                    letterTokenData.numberOfAllowedActivations().orElse(-1));
            // validityRange is read twice and must be non-null, because both ends are taken from
            // it.
            tokenData.setValidFrom(letterTokenData.validityRange().getFromDate());
            tokenData.setValidTo(letterTokenData.validityRange().getToDate());
            tokenData.setGenerationDate(letterTokenData.generationDate());
            tokenData.setFirstUsage(letterTokenData.firstUsageDate());
            tokenData.setLastUsage(letterTokenData.latestUsageDate());
            tokenData.setNumberOfUsages(letterTokenData.totalUsages());
            // The printing options list becomes a String array in its original order; an empty
            // list gives an empty array.
            tokenData.setPrintingOptions(letterTokenData.printingOptions().toArray(String[]::new));
            tokenData.setLastPrintingDate(letterTokenData.lastPrintingDate().orElse(null));
            // The confidential block, holding the cryptogram as a base64 image, is set only when a
            // cryptogram exists; otherwise confidential stays unset.
            final Optional<Cryptogram> activationCryptogram = letterTokenData.activationCryptogram();
            if (activationCryptogram.isPresent()) {
                tokenData.setConfidential(new CrontoConfidentialActivationData(
                        activationCryptogram.get().base64image()));
            }
        }

    }

    private void configureUserVasco(MapperFactory mapperFactory) {
        // None of these maps calls byDefault, so each target gets only what its custom mapper
        // sets. The device user view feeds three targets: device data, letter order status and
        // relationship metadata.
        mapperFactory.classMap(VascoOtpDeviceUserView.class, UserVascoDeviceData.class)
                .customize(new UserVascoDeviceUserViewMapper())
                .register();
        mapperFactory.classMap(VascoOtpDeviceUserView.class, UserVascoTokenActivationLetterOrderStatusData.class)
                .customize(new UserVascoTokenActivationLetterOrderStatusMapper())
                .register();
        mapperFactory.classMap(VascoOtpDeviceUserView.class, ResourceObjectMetaData.class)
                .customize(new VascoOtpDeviceUserViewMapping())
                .register();
        // The plain device, as opposed to the per-user view, maps to device data and to assignee
        // relationship metadata.
        mapperFactory.classMap(VascoOtpDevice.class, VascoDeviceData.class)
                .customize(new VascoOtpDeviceMapping())
                .register();
        mapperFactory.classMap(VascoOtpDevice.class, ResourceObjectMetaData.class)
                .customize(new VascoOtpDeviceMetaDataMapping())
                .register();
    }

    /**
     * Optional dates and texts are copied only when present; an absent value leaves the
     * destination field as it was.
     */
    private static final class UserVascoDeviceUserViewMapper
            extends CustomMapper<VascoOtpDeviceUserView, UserVascoDeviceData> {
        @Override
        public void mapAtoB(
                VascoOtpDeviceUserView deviceToken, UserVascoDeviceData tokenData, MappingContext context) {
            tokenData.setEnabled(deviceToken.isEnabled());
            deviceToken.getActivationDate().ifPresent(tokenData::setActivationDate);
            deviceToken.getValidFrom().ifPresent(tokenData::setValidFrom);
            deviceToken.getValidTo().ifPresent(tokenData::setValidTo);
            deviceToken.getFirstUsageDate().ifPresent(tokenData::setFirstUsageDate);
            deviceToken.getLastUsageDate().ifPresent(tokenData::setLatestUsageDate);
            tokenData.setNumberOfUsages(deviceToken.getTotalUsages());
            deviceToken.getTrackingId().ifPresent(tokenData::setTrackingId);
            deviceToken.getComment().ifPresent(tokenData::setComment);
            deviceToken.getAdditionalInfo().ifPresent(tokenData::setAdditionalInformation);
        }
    }

    /**
     * Sets all three fields in both cases, so a reused destination never keeps an order from an
     * earlier mapping.
     */
    private static final class UserVascoTokenActivationLetterOrderStatusMapper
            extends CustomMapper<VascoOtpDeviceUserView, UserVascoTokenActivationLetterOrderStatusData> {
        @Override
        public void mapAtoB(
                VascoOtpDeviceUserView device, UserVascoTokenActivationLetterOrderStatusData tokenData,
                MappingContext context) {
            // A present order sets ordered to true and copies its date and ordering user.
            device.getLetterOrder().ifPresent(order -> {
                tokenData.setOrdered(true);
                tokenData.setOrderDate(order.getOrderDate());
                tokenData.setOrderedBy(order.getOrderedBy());
            });
            // Without an order, the flag and both details are reset explicitly.
            if (device.getLetterOrder().isEmpty()) {
                tokenData.setOrdered(false);
                tokenData.setOrderDate(null);
                tokenData.setOrderedBy(null);
            }
        }
    }

    /**
     * Adds next-device and previous-device links to the resource metadata; each link is added only
     * if that neighbour id exists.
     */
    private static final class VascoOtpDeviceUserViewMapping
            extends CustomMapper<VascoOtpDeviceUserView, ResourceObjectMetaData> {
        @Override
        public void mapAtoB(
                VascoOtpDeviceUserView device, ResourceObjectMetaData metaData, MappingContext context) {
            findNextDeviceRelationship(device).ifPresent(rel -> metaData.withRelationship("next-device", rel));
            findPreviousDeviceRelationship(device)
                    .ifPresent(rel -> metaData.withRelationship("previous-device", rel));
        }

        private Optional<Relationship> findNextDeviceRelationship(VascoOtpDeviceUserView device) {
            // An absent id yields no relationship at all, rather than a relationship with null
            // data.
            if (device.getNextDeviceId().isEmpty()) {
                return Optional.empty();
            }
            Relationship.ToOneRelationship nextDeviceRel = new Relationship.ToOneRelationship();
            nextDeviceRel.setData(toResourceIdentifier(device.getNextDeviceId().get()));
            return Optional.of(nextDeviceRel);
        }

        private Optional<Relationship> findPreviousDeviceRelationship(VascoOtpDeviceUserView device) {
            if (device.getPreviousDeviceId().isEmpty()) {
                return Optional.empty();
            }
            Relationship.ToOneRelationship prevDeviceRel = new Relationship.ToOneRelationship();
            prevDeviceRel.setData(toResourceIdentifier(device.getPreviousDeviceId().get()));
            return Optional.of(prevDeviceRel);
        }

        /**
         * Every linked device uses the same resource type, and its id is the string form of the
         * device id.
         */
        private ResourceIdentifier toResourceIdentifier(VascoOtpDeviceId id) {
            ResourceIdentifier identifier = new ResourceIdentifier();
            identifier.setType("user.token.vasco.device");
            identifier.setId(id.asString());
            return identifier;
        }
    }

    /**
     * Same optional-date rules as UserVascoDeviceUserViewMapper, limited to the fields a plain
     * device carries.
     */
    private static final class VascoOtpDeviceMapping extends CustomMapper<VascoOtpDevice, VascoDeviceData> {
        @Override
        public void mapAtoB(VascoOtpDevice device, VascoDeviceData tokenData, MappingContext context) {
            tokenData.setEnabled(device.isEnabled());
            device.getActivationDate().ifPresent(tokenData::setActivationDate);
            device.getValidFrom().ifPresent(tokenData::setValidFrom);
            device.getValidTo().ifPresent(tokenData::setValidTo);
            device.getFirstUsageDate().ifPresent(tokenData::setFirstUsageDate);
            device.getLastUsageDate().ifPresent(tokenData::setLatestUsageDate);
            tokenData.setNumberOfUsages(device.getTotalUsages());
        }
    }

    /**
     * Adds an assignees to-many relationship listing each assigned user; a device with no
     * assignees gets no relationship.
     */
    private static final class VascoOtpDeviceMetaDataMapping
            extends CustomMapper<VascoOtpDevice, ResourceObjectMetaData> {
        @Override
        public void mapAtoB(VascoOtpDevice device, ResourceObjectMetaData metaData, MappingContext context) {
            findAssigneesRelationship(device).ifPresent(rel -> metaData.withRelationship("assignees", rel));
        }

        private Optional<Relationship> findAssigneesRelationship(VascoOtpDevice device) {
            if (device.getAssignedUsers().isEmpty()) {
                return Optional.empty();
            }
            Relationship.ToManyRelationship assigneesRel = new Relationship.ToManyRelationship();
            // The identifiers keep the order of getAssignedUsers.
            assigneesRel.setData(device.getAssignedUsers().stream()
                    .map(this::toResourceIdentifier)
                    .collect(Collectors.toList()));
            return Optional.of(assigneesRel);
        }

        /**
         * Builds a user identifier whose meta carries the assignment's comment and additional
         * information when present.
         */
        private ResourceIdentifier toResourceIdentifier(VascoOtpAssignment assignment) {
            Metadata meta = new VascoAssigneeRelationshipMetadata();
            assignment.getComment().ifPresent(it -> meta.addValue("comment", it));
            assignment.getAdditionalInfo().ifPresent(it -> meta.addValue("additionalInformation", it));
            ResourceIdentifier identifier = new ResourceIdentifier();
            identifier.setType("user");
            identifier.setId(assignment.getUserId());
            // Meta is attached only when at least one value was added, so assignments without
            // comment or info produce bare identifiers.
            if (!MapUtils.isEmpty(meta.getValues())) {
                identifier.setMeta(meta);
            }
            return identifier;
        }
    }

    /**
     * Maps each allowed platform type to its identifier string; an empty set gives an empty array.
     */
    private static String[] getAllowedPlatforms(CrontoLetterTokenData letterToken) {
        return letterToken.allowedPlatformTypes().stream()
                .map(CrontoHandler.PlatformType::getIdentifier)
                .toArray(String[]::new);
    }

    /**
     * The converter is registered by name first so that both field maps built below can refer to
     * it. The same field rules then apply to the request type and the response type.
     */
    private void configureMaintenanceMessage(MapperFactory mapperFactory) {
        mapperFactory.getConverterFactory().registerConverter(OPTIONAL_LOCATION_CONVERTER, new OptionalLocationConverter());
        configureMaintenanceMessageData(mapperFactory.classMap(
                MaintenanceMessage.class,
                MaintenanceMessageRequest.class));
        configureMaintenanceMessageData(mapperFactory.classMap(
                MaintenanceMessage.class,
                MaintenanceMessageData.class));
    }

    /**
     * The wildcard target lets one set of rules serve both MaintenanceMessageRequest and
     * MaintenanceMessageData.
     */
    private void configureMaintenanceMessageData(ClassMapBuilder<MaintenanceMessage, ?> b) {
        // mapNulls(false) in both directions means a null location or translations value on the
        // source never overwrites the destination's value. The location is converted between
        // Optional and String by the named converter.
        b.fieldMap("location", "location").converter(OPTIONAL_LOCATION_CONVERTER).mapNulls(false).mapNullsInReverse(false).add()
                .fieldMap("translations", "translations").mapNulls(false).mapNullsInReverse(false).add()
                .byDefault()
                .register();
    }

    /**
     * The optional location of a maintenance message is a plain string in the requests and
     * responses; an absent location is null.
     */
    private static final class OptionalLocationConverter extends BidirectionalConverter<Optional<String>, String> {
        /**
         * Optional.of("x") becomes "x"; an empty Optional becomes null.
         */
        @Override
        public String convertTo(Optional<String> source, Type<String> destinationType, MappingContext mappingContext) {
            return source.orElse(null);
        }

        /**
         * "x" becomes Optional.of("x"); null becomes Optional.empty(), so the domain side never
         * holds a null Optional.
         */
        @Override
        public Optional<String> convertFrom(String source, Type<Optional<String>> destinationType, MappingContext mappingContext) {
            return Optional.ofNullable(source);
        }
    }

    private void configureSecretQuestionData(MapperFactory mapperFactory) {
        // The three exclusions stop byDefault from copying the answer, its hash and its
        // normalization setting into the response, leaving the question's other same-named
        // properties.
        mapperFactory.classMap(SecretQuestion.class, SecretQuestionData.class)
                .exclude("answer")
                .exclude("passwordHash")
                .exclude("normalization")
                .byDefault()
                .register();
    }

    private void configureSmsDeliveryStatus(MapperFactory mapperFactory) {
        // The empty source maps the delivery status enum value itself into status through the
        // converter registered under LOWERCASE_ENUM_CONVERTER's id. Without byDefault, status is
        // the only field set.
        mapperFactory.classMap(SmsGateway.DeliveryStatus.class, SmsDeliveryStatusData.class)
                .fieldMap("", "status")
                .converter(ConverterId.LOWERCASE_ENUM_CONVERTER.getId())
                .add()
                .register();
    }

    private void configureLicense(MapperFactory mapperFactory) {
        // Warnings copy same-named properties by default; the custom mapper then sets code,
        // severity and params.
        mapperFactory.classMap(LicenseWarning.class, LicenseValidationWarningData.WarningData.class)
                .byDefault()
                .customize(new LicenseWarningMapper())
                .register();

        // The three dates are read from the nested date property of each license date. The user
        // count, instance count and MAC addresses are read through custom getter names, because
        // the license properties are named differently. LicenseMapper then runs on the result.
        mapperFactory.classMap(License.class, LicenseData.class)
                .field("owner", "owner")
                .field("environment", "environment")
                .field("licensedModules", "licensedTags")
                .field("bundles", "bundles")
                .field("issueDate.date", "issuedOn")
                .field("validFromDate.date", "validFrom")
                .field("validUntilDate.date", "validUntil")
                .field("numberOfLicensedUsers:{getNrOfLicensedUsers}", "licensedUsers")
                .field("numberOfLicensedInstances:{getNrOfLicensedInstances}", "licensedInstances")
                .field("licensedMac48Addresses:{getLicensedMacAddrs}", "licensedMac48Addresses")
                .byDefault()
                .customize(new LicenseMapper())
                .register();
    }

    /**
     * Severity is sent as the enum constant's name, and Date arguments are turned into LocalDate
     * values; all other arguments are passed through unchanged.
     */
    private static final class LicenseWarningMapper
            extends CustomMapper<LicenseWarning, LicenseValidationWarningData.WarningData> {
        @Override
        public void mapAtoB(
                LicenseWarning licenseWarning, LicenseValidationWarningData.WarningData data,
                MappingContext context) {
            data.setCode(licenseWarning.getId());
            data.setSeverity(licenseWarning.getSeverity().name());

            // With no arguments, params is null rather than an empty map.
            if(licenseWarning.getArguments().isEmpty()){
                data.setParams(null);
            }else {
                // Argument values must be non-null, because Collectors.toMap rejects null values
                // with NullPointerException. Keys keep their names.
                Map<String, Object> argumentsWithDatAsLocalDate = licenseWarning.getArguments().entrySet().stream()
                        .collect(Collectors.toMap(
                                Map.Entry::getKey,
                                entry -> entry.getValue() instanceof Date ? LocalDateHelper.toLocalDate(entry.getValue()) : entry.getValue()));
                data.setParams(argumentsWithDatAsLocalDate);
            }
        }
    }

    private static final class LicenseMapper extends CustomMapper<License, LicenseData> {
        /**
         * Runs after default copying and clears each copied collection that turned out empty, so
         * those fields go out as null.
         */
        @Override
        public void mapAtoB(License license, LicenseData data, MappingContext context) {
            // Empty collections are mapped as absent values
            if (license.getBundles().isEmpty()) {
                data.setBundles(null);
            }
            if (license.getLicensedMacAddrs().isEmpty()) {
                data.setLicensedMac48Addresses(null);
            }
            if (license.getLicensedModules().isEmpty()) {
                data.setLicensedTags(null);
            }
        }
    }

    /**
     * Default copying fills the log fields; signatureVerification is then set by LogMapper.
     */
    private void configureLog(MapperFactory mapperFactory) {
        mapperFactory.classMap(Log.class, LogsData.LogData.class)
                .byDefault()
                .customize(new LogMapper())
                .register();
    }

    /**
     * Translates the signature verification enum into the response string; the names differ from
     * the constants, for example STATUS_VERIFIED_NOT_IN_ORDER becomes OUT_OF_ORDER.
     */
    private static final class LogMapper
            extends CustomMapper<Log, LogsData.LogData> {
        @Override
        public void mapAtoB(
                Log log, final LogsData.LogData data,
                MappingContext context) {
            // A null verification status makes the switch throw NullPointerException before any
            // case runs.
            switch (log.getSignatureVerification()) {
                case STATUS_VERIFIED:
                    data.setSignatureVerification("VERIFIED");
                    break;
                case STATUS_VERIFIED_NOT_IN_ORDER:
                    data.setSignatureVerification("OUT_OF_ORDER");
                    break;
                case STATUS_TAMPERED:
                    data.setSignatureVerification("TAMPERED");
                    break;
                case STATUS_WRONG_PUBLIC_KEY:
                    data.setSignatureVerification("WRONG_PUBLIC_KEY");
                    break;
                case STATUS_UNKNOWN:
                    data.setSignatureVerification("UNKNOWN");
                    break;
                // A log without an audit log entry gets no verification string at all.
                case STATUS_NO_AUDITLOG_ENTRY:
                    data.setSignatureVerification(null);
                    break;
                // Any constant not listed above fails the mapping, so a new enum constant needs
                // its own case here.
                default:
                    throw new IllegalStateException(
                            "Cannot map signature verification for enum " + log.getSignatureVerification());
            }
        }
    }
}
