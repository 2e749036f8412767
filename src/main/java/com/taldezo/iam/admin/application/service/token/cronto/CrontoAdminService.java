package com.taldezo.iam.admin.application.service.token.cronto;

import static com.taldezo.iam.admin.domain.model.administrator.permissions.AdminappAction.VIEW_CRONTO_ACTIVATION_SECRET;
import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;
import static com.taldezo.iam.base.api.domain.model.validation.ValidatorError.validatorError;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static java.util.Objects.requireNonNull;
import static org.apache.commons.lang3.StringUtils.join;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.infrastructure.validation.ConstraintViolationType;
import com.taldezo.iam.base.misc.data.OptionalValue;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.application.service.validation.DateRangeValidator;
import com.taldezo.iam.common.domain.model.cronto.ExternalCrontoDeviceId;
import com.taldezo.iam.common.domain.model.cronto.event.CrontoEventFactory;
import com.taldezo.iam.common.domain.service.exception.FeatureDisabledException;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.cronto.Cryptogram;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.PushDevicesHandler;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterTokenData;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoToken;
import com.taldezo.iam.core.misc.util.DateRange;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Provides methods to manage a user's {@link CrontoToken}s.
 * To learn more about the different Cronto token types, see {@linkplain CrontoToken this class}.
 */
public final class CrontoAdminService {

    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoAdminService.class);

    /**
     * The dependencies are held as providers and resolved at each use, not at construction. The
     * current administrator is therefore looked up per call.
     */
    private final Provider<CrontoHandler> crontoHandler;
    private final Provider<CurrentAdministrator> administrator;
    private final Provider<AdminappAccessController> adminappAccessController;
    private final Provider<CrontoEventFactory> eventFactory;
    private final Provider<SigningLogger> signingLogger;

    /**
     * Constructor
     *
     * @param crontoHandler the cronto handler
     * @param administrator provides the current administrator name
     * @param adminappAccessController to check permissions for sensitive data
     * @param eventFactory for publishing Cronto events
     * @param signingLogger for logging
     */
    @Inject
    public CrontoAdminService(final Provider<CrontoHandler> crontoHandler,
            final Provider<CurrentAdministrator> administrator,
            final Provider<AdminappAccessController> adminappAccessController,
            final Provider<CrontoEventFactory> eventFactory,
            final Provider<SigningLogger> signingLogger) {
        this.crontoHandler = crontoHandler;
        this.administrator = administrator;
        this.adminappAccessController = adminappAccessController;
        this.eventFactory = eventFactory;
        this.signingLogger = signingLogger;
    }

    /**
     * Add a Cronto account for a user. In other words: User claims
     * the Cronto token service.
     *
     * @param userId the user to give a Cronto account
     * @return <code>true</code> if a Cronto account was created, otherwise <code>false</code>
     */
    public boolean addCrontoAccount(final UserId userId) {
        // A duplicate account is an error rather than a false result. False only reflects the
        // handler's own failure to create the account.
        if (hasCrontoAccount(userId)) {
            throw new EntityNotUniqueException("User already has a Cronto account");
        }
        boolean success = crontoHandler().createNewAccountForUser(userId);
        if (success) {
            signingLogger().log("Added new Cronto account to user " + quote(userId));
        }
        return success;
    }

    /**
     * Deletes the Cronto account of a user.
     * Requires the user's Cronto account to exist.
     *
     * @param userId must have a Cronto account
     */
    public void deleteCrontoAccount(final UserId userId) {
        ensureHasAccount(userId);
        try {
            // orElseThrow depends on the existence check just made in ensureHasAccount.
            final CrontoAccountToken account = crontoHandler().getAccountForUser(userId).orElseThrow();
            crontoHandler().deleteAccount(account);
            signingLogger().log("Deleted Cronto account of user " + quote(userId));
        } catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    /**
     * Whether the given user has a Cronto account.
     *
     * @param userId the user to check
     * @return <code>true</code> if the user has a Cronto account, otherwise <code>false</code>
     */
    public boolean hasCrontoAccount(final UserId userId) {
        return crontoHandler().getAccountForUser(userId).isPresent();
    }

    /**
     * Create a new Cronto activation code for building and printing the activation letter.
     * Posts a {@code CrontoLetterOrderedEvent}.
     *
     * @param userId a user name
     * @return the new activation code
     */
    public CrontoLetterToken createActivationCodeWithDefaultPrinting(final UserId userId) {
        ensureHasAccount(userId);
        try {
            final List<CrontoLetterToken> existingCodes = crontoHandler().getAllLettersForUser(userId);
            // A user may hold at most one activation letter. Any existing letter blocks creation
            // until it is deleted.
            if (!existingCodes.isEmpty()) {
                throw new ViolationException("activation code limit reached");
            }
            final CrontoLetterToken code = crontoHandler().createActivationLetter(userId);
            // The print order is recorded in the name of the administrator handling the current
            // request.
            crontoHandler().orderLetterPrinting(code, userId(administrator.get().getName()));
            signingLogger().log("Created new Cronto activation code with default printing for user " + quote(userId.getValue()));
            // The event is published only after creation, ordering and the audit log have
            // succeeded. A PersisterException above skips it.
            eventFactory.get().publishCrontoLetterOrderedEvent(userId);
            return code;
        } catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    /**
     * Gets all the activation codes from a user.
     *
     * @param userId the user to retrieve activation codes from
     * @return all of the user's {@link CrontoLetterToken}s
     */
    public List<CrontoLetterToken> getActivationCodesForUser(final UserId userId) {
        ensureHasAccount(userId);
        return crontoHandler().getAllLettersForUser(userId);
    }

    /**
     * Gets the activation code from a user's account.
     *
     * @param userId the user to retrieve the activation code from
     * @param codeId the activation code's Cronto ID
     * @return the user's {@link CrontoLetterToken} with matching ID
     */
    public CrontoLetterToken getCodeById(final UserId userId, final String codeId) {
        ensureHasAccount(userId);
        final CrontoToken token = crontoHandler().getTokenBySerialId(userId, codeId);
        if (token == null) {
            throw new EntityNotFoundException("Cronto activation code with ID " + codeId + " not found");
        }
        // A serial ID may belong to another token type, such as a device. A wrong type is reported
        // as not found, so activation code operations cannot act on devices.
        if (!(token instanceof CrontoLetterToken)) {
            throw new EntityNotFoundException("Cronto activation code token not found (wrong type): " + codeId);
        }
        return (CrontoLetterToken) token;
    }

    /**
     * Delete an activation code from a user's account.
     *
     * @param userId the user to delete the activation code from
     * @param codeId the Cronto ID of the activation code to delete
     */
    public void deleteCode(final UserId userId, final String codeId) {
        // getCodeById repeats the account check and throws EntityNotFoundException for a missing
        // or wrong-typed code.
        ensureHasAccount(userId);
        CrontoLetterToken code = getCodeById(userId, codeId);
        removeToken(code);
        // The audit entry does not include the code ID or user.
        signingLogger().log("Deleted Cronto activation code");
    }

    /**
     * Validates updated values for a user's {@link CrontoToken}.
     *
     * @param userId the user to check
     * @param updateData a container object defining all the values to update
     * @return the validation result
     */
    public ValidationResult validateActivationCodeUpdate(final UserId userId, final CrontoActivationCodeUpdateData updateData) {
        ensureHasAccount(userId);
        // Throws EntityNotFoundException instead of returning an invalid result when the code does
        // not exist.
        final CrontoLetterToken code = getCodeById(userId, updateData.getCodeId());
        final List<ValidatorError> errors = new ArrayList<>();
        // The range is only checked when a date is supplied. Updating other fields never
        // re-validates the stored range.
        if (updateData.getValidFrom().hasValue() || updateData.getValidTo().hasValue()) {
            validateActivationCodeValidity(errors, code, updateData.getValidFrom(), updateData.getValidTo());
        }
        if (updateData.getAllowedNumberOfActivations().hasValue()) {
            validateAllowedNumberOfActivations(errors, updateData.getAllowedNumberOfActivations().value());
        }
        if (updateData.getAllowedPlatforms().hasValue()) {
            validateAllowedPlatforms(errors, updateData.getAllowedPlatforms().value(), code);
        }
        if (updateData.getPrintingOptions().hasValue()) {
            validatePrintingOptions(errors, updateData.getPrintingOptions().value());
        }
        // All failing fields are collected, so one call can report several errors. The only
        // exception is the early return for platforms.
        return errors.isEmpty() ? ValidationResult.valid() : ValidationResult.invalid(errors);
    }

    /**
     * Adds the errors from DateRangeValidator under the field names validFrom and validTo.
     */
    private void validateActivationCodeValidity(List<ValidatorError> errors,
            final CrontoLetterToken code, final OptionalValue<Date> validFrom, final OptionalValue<Date> validTo) {
        final ValidationResult res =
                DateRangeValidator.builder().fromFieldName("validFrom").toFieldName("validTo").build()
                        .validate(updatedDateRange(code, validFrom, validTo));
        if (!res.isValid()) {
            errors.addAll(res.getErrors());
        }
    }

    /**
     * Builds a new range without changing the token. Both the validation and the update call it.
     */
    private DateRange updatedDateRange(CrontoLetterToken code, OptionalValue<Date> validFrom,
            OptionalValue<Date> validTo) {
        // A side that is not given keeps the token's current bound, so a partial update is checked
        // against the merged range. Example: a code valid from day 1 to day 30, updated with only
        // validTo = day 10, yields day 1 to day 10.
        Date newFromDate = validFrom.orElse(code.getValidityRange().getFromDate());
        Date newToDate = validTo.orElse(code.getValidityRange().getToDate());

        return new DateRange(newFromDate, newToDate);
    }

    private void validateAllowedNumberOfActivations(List<ValidatorError> errors, Integer value) {
        // Only negative counts are rejected; zero passes.
        if (value < 0) {
            errors.add(validatorError("allowedNumberOfActivations", ConstraintViolationType.MIN));
        }
    }

    private void validateAllowedPlatforms(List<ValidatorError> errors, String[] values,
            CrontoLetterToken code) {
        // A set collapses repeated identifiers, so duplicates in the request are accepted.
        final Set<CrontoHandler.PlatformType> newPlatforms = new HashSet<>();
        for (final String platformId : values) {
            Optional<CrontoHandler.PlatformType> platform = CrontoHandler.PlatformType.fromIdentifier(platformId);
            if (platform.isEmpty()) {
                LOG.info("Invalid Cronto platform type identifier: " + platformId);
                errors.add(validatorError("allowedPlatforms", GenericError.INVALID_VALUE));
                // Stops at the first unknown identifier, so at most one error is reported for this
                // field and the blacklist check is skipped. updateActivationCode relies on this
                // rejection when it calls get() on each parsed platform.
                return;
            }
            newPlatforms.add(platform.get());
        }
        // Disallow adding blacklisted platforms to the activation code.
        // If there were already blacklisted platform types, we do nothing.
        var blacklistedNew = Sets.intersection(
                crontoHandler().getBlackListedPlatformTypes(), newPlatforms);
        // Platforms the code already allows are dropped from the check, so only newly added
        // blacklisted platforms are rejected. Example: blacklist {A}, code allows {A, B}, request
        // {A} gives intersection {A} and difference {}, which is valid. The same request on a code
        // that allows only {B} is rejected.
        blacklistedNew = Sets.difference(blacklistedNew, code.getAllowedPlatforms());
        if (!blacklistedNew.isEmpty()) {
            LOG.info("Requested platform types add blacklisted platform types: " + blacklistedNew);
            errors.add(validatorError("allowedPlatforms", GenericError.INVALID_VALUE));
        }
    }

    private void validatePrintingOptions(List<ValidatorError> errors, String[] values) {
        // Duplicates collapse here as well. An empty array leaves nothing after removeAll and so
        // is valid.
        final Set<String> requested = Sets.newHashSet(values);
        // Whatever remains after removing the available options is unknown. Example: request {X,
        // Y} with available {X} leaves {Y}, which is one error.
        requested.removeAll(crontoHandler().getAvailablePrintingOptions());
        if (!requested.isEmpty()) {
            LOG.info("Requested order options contain invalid option: " + requested);
            errors.add(validatorError("printingOptions", GenericError.INVALID_VALUE));
        }
    }

    /**
     * Updates the user's activation code with a given Cronto ID.
     * This includes ordering a letter if printing options are given.
     * This constructs and throws {@linkplain ViolationException a validation exception}
     * if the new activation code data is not valid.
     *
     * @param userId the user owning the activation code
     * @param updateData a container object defining all the values to set
     * @return the activation code token
     */
    public CrontoLetterToken updateActivationCode(
            final UserId userId, final CrontoActivationCodeUpdateData updateData) {
        ensureHasAccount(userId);
        // All checks run before any field is touched. An invalid request throws ViolationException
        // and leaves the token and the printing order unchanged.
        ValidationResult validation = validateActivationCodeUpdate(userId, updateData);
        if (!validation.isValid()) {
            signingLogger().log("Update of Cronto activation code failed due to validation errors.");
            throw new ViolationException("The activation code changes are not valid: "
                    + validation.getFailure());
        }

        final String codeId = updateData.getCodeId();
        // A fresh lookup is used for mutation, separate from the instance read during validation.
        final CrontoLetterToken code = getCodeById(userId, codeId);
        final List<String> desc = new ArrayList<>();

        if (updateData.getValidFrom().hasValue() || updateData.getValidTo().hasValue()) {
            // Uses the same merge as the validation step, so the range applied is exactly the
            // range that was validated.
            final DateRange newRange = updatedDateRange(code, updateData.getValidFrom(), updateData.getValidTo());
            code.setValidityRange(newRange);
            desc.add("validity period to " + newRange);
        }

        if (updateData.getAllowedNumberOfActivations().hasValue()) {
            // hasValue is taken to imply a non-null value; a null throws NullPointerException
            // here.
            int value = requireNonNull(updateData.getAllowedNumberOfActivations().value());
            code.setNumAllowedActivations(value);
            desc.add("number of allowed activations to " + value);
        }

        if (updateData.getAllowedPlatforms().hasValue()) {
            String[] value = requireNonNull(updateData.getAllowedPlatforms().value());
            final Set<CrontoHandler.PlatformType> updatedPlatforms = Arrays.stream(value)
                    .map(CrontoHandler.PlatformType::fromIdentifier)
                    .map(p -> p.get())
                    .collect(Collectors.toSet());
            code.setAllowedPlatforms(updatedPlatforms);
            desc.add("allowed platform types to " + updatedPlatforms);
        }

        if (updateData.getPrintingOptions().hasValue()) {
            String[] value = requireNonNull(updateData.getPrintingOptions().value());
            final Set<String> newOptions = Sets.newHashSet(value);
            try {
                // Ordering is stored before persistToken runs, so a later store failure leaves the
                // order in place while the other field changes are lost.
                crontoHandler().orderLetterPrinting(
                        code, userId(administrator.get().getName()), newOptions);
            } catch (PersisterException e) {
                throw new StoreFailureException(e);
            }
            // An empty option set still reaches orderLetterPrinting but publishes no ordered
            // event. It also adds an entry to desc, so the token is persisted.
            if (CollectionUtils.isNotEmpty(newOptions)) {
                eventFactory.get().publishCrontoLetterOrderedEvent(userId);
            }
            desc.add("order options to " + newOptions);
        }

        // No field was supplied. Nothing is persisted, and the instance read above is returned
        // without a reload.
        if (desc.isEmpty()) {
            signingLogger().log("Cronto activation code with ID " + quote(codeId)
                + " remains unchanged after update");
            return code;
        }

        // Activation code data updates are persisted together in one call,
        // ordering a letter is persisted separately
        persistToken(code);

        signingLogger().log("Updated Cronto activation code with ID " + quote(codeId)
                + ": " + join(desc, ", "));

        // Re-reads the token so the caller gets the stored state rather than the locally mutated
        // instance.
        return getCodeById(userId, codeId);
    }

    /**
     * Calculates the activation letter data.
     * The activation cryptogram is only included if the administrator may view it.
     *
     * @param letterToken the Cronto letter token
     * @return the data container for creating the activation letter
     */
    public CrontoLetterTokenData getActivationLetterData(CrontoLetterToken letterToken) {
        // The cryptogram is only fetched when the current administrator holds
        // VIEW_CRONTO_ACTIVATION_SECRET. Otherwise the letter data carries an empty value instead
        // of the secret.
        final Optional<Cryptogram> activationCryptogram = adminappAccessController.get().isActionAllowed(
                VIEW_CRONTO_ACTIVATION_SECRET) ? Optional.of(crontoHandler().getCryptogramForPrinting(letterToken))
                : Optional.empty();
        return CrontoLetterTokenData.builder()
                .serialId(letterToken.getSerialId())
                .allowedPlatformTypes(letterToken.getAllowedPlatforms())
                .numberOfAllowedActivations(letterToken.getNumAllowedActivations())
                .validityRange(letterToken.getValidityRange())
                .generationDate(letterToken.getGenerationDate())
                .totalUsages(letterToken.getTotalUsages())
                .firstUsageDate(letterToken.getFirstUsageDate())
                .latestUsageDate(letterToken.getLatestUsageDate())
                .printingOptions(letterToken.getPrintingOptions())
                .lastPrintingDate(letterToken.getLastPrintingDate())
                .activationCryptogram(activationCryptogram)
                .build();
    }

    /**
     * Get the devices of user's Cronto account.
     *
     * @param userId to look up devices of
     * @return all of user's registered {@link CrontoDeviceToken}s
     */
    public List<CrontoDeviceToken> getDevicesForUser(final UserId userId) {
        ensureHasAccount(userId);
        return crontoHandler().getAllDevicesForUser(userId);
    }

    /**
     * Gets one of a user's devices.
     *
     * @param userId to get the device from
     * @param id Cronto device ID
     * @return the {@link CrontoDeviceToken} found under the given ID
     */
    public CrontoDeviceToken getDeviceById(final UserId userId, final ExternalCrontoDeviceId id) {
        ensureHasAccount(userId);
        final CrontoToken token = crontoHandler().getTokenBySerialId(userId, id.getId());
        if (token == null) {
            throw new EntityNotFoundException("Cronto device with ID " + id + " not found");
        }
        // Same rule in reverse: a serial ID of a letter or other token is not treated as a device.
        if (!(token instanceof CrontoDeviceToken)) {
            throw new EntityNotFoundException("Cronto device token not found (wrong type): " + id);
        }
        return (CrontoDeviceToken) token;
    }

    /**
     * Gets the loggable representation of the device ID in a user's devices.
     *
     * @param userId to get the device from
     * @param id Cronto device ID
     * @return the loggable device ID string for the device found under the given ID
     */
    public String getDeviceIdForLogging(final UserId userId, final ExternalCrontoDeviceId id) {
        // Throws EntityNotFoundException like getDeviceById when the account or device is missing
        // or has the wrong type.
        return getDeviceById(userId, id).getDeviceIdForDisplay();
    }

    /**
     * Deletes a Cronto device from a user's account.
     * Publishes a Cronto device deleted event.
     *
     * @param userId user to delete the device from
     * @param id Cronto device ID of the device to be deleted
     */
    public void deleteDevice(final UserId userId, final ExternalCrontoDeviceId id) {
        ensureHasAccount(userId);
        final CrontoDeviceToken device = getDeviceById(userId, id);
        try {
            // A store failure throws before the event and the log, so a deleted event is only
            // published after a successful delete.
            crontoHandler().deleteDevice(userId, device.getDeviceId());
        } catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
        // The event carries the internal device ID, while the audit log uses the display form.
        eventFactory.get().publishCrontoDeviceDeletedEvent(userId, device.getDeviceId());
        signingLogger().log("Deleted Cronto device with ID " + device.getDeviceIdForDisplay());
    }

    /**
     * Sets a device to active/inactive.
     *
     * @param userId to adjust the device for
     * @param id Cronto device ID
     * @param enabled <code>true</code> for enabling the device, <code>false</code> for disabling it
     */
    public void setDeviceEnabled(final UserId userId, final ExternalCrontoDeviceId id, final boolean enabled) {
        ensureHasAccount(userId);
        final CrontoDeviceToken device = getDeviceById(userId, id);
        // An unchanged flag is not persisted and does not produce an audit log entry.
        if (device.isActive() == enabled) {
            LOG.debug("Not changing active flag of device " + quote(device.getDeviceId())
                    + " since it is already " + quote(enabled));
            return;
        }
        device.setActive(enabled);
        persistToken(device);
        signingLogger().log("Changed state of device " + quote(device.getDeviceId()) + " to "
            + quote(enabled ? "enabled" : "disabled"));
    }

    /**
     * Disallows push notifications for a Cronto device.
     * Has no effect if push notifications are already disallowed for the device.
     *
     * @param userId user to perform the disallowing for
     * @param id CrontoDeviceID of device to disallow push notifications on
     * @throws FeatureDisabledException if push notifications are globally disabled
     */
    public void disallowPushNotifications(final UserId userId, final ExternalCrontoDeviceId id) {
        ensureHasAccount(userId);
        setAllowPushNotifications(userId, id, false);
    }

    /**
     * Allows push notifications for a Cronto device.
     * Has no effect if push notifications are already allowed for the device.
     *
     * @param userId user to perform the allowing for
     * @param id CrontoDeviceID of device to allow push notifications on
     * @throws FeatureDisabledException if push notifications are globally disabled
     */
    public void allowPushNotifications(final UserId userId, final ExternalCrontoDeviceId id) {
        ensureHasAccount(userId);
        setAllowPushNotifications(userId, id, true);
    }

    private void setAllowPushNotifications(final UserId userId, final ExternalCrontoDeviceId id,
            final boolean allowPush) {
        // The global switch is checked before the device lookup. When push is disabled,
        // FeatureDisabledException is thrown even for an unknown device ID.
        if (!crontoHandler().isPushNotificationEnabled()) {
            throw new FeatureDisabledException("Push notifications are globally disabled, ignoring request.");
        }
        final CrontoDeviceToken device = getDeviceById(userId, id);
        // Already in the requested state: nothing is stored and no audit entry is written.
        if (allowPush == device.isPushNotificationAllowed()) {
            LOG.debug("Push notifications for device " + quote(device.getDeviceId()) + " are already "
                    + (allowPush ? "enabled" : "disabled"));
            return;
        }
        setEnablePushNotificationsForDevice(device, allowPush);
    }

    /**
     * Each branch writes both an audit entry and an info log line with the display form of the
     * device ID.
     */
    private void setEnablePushNotificationsForDevice(final CrontoDeviceToken device,
            final boolean allowPush) {
        if (allowPush) {
            pushDevicesHandler().allowPushNotificationFor(device);
            final String logMessage = "Allowed push notifications for device "
                + quote(device.getDeviceIdForDisplay());
            signingLogger().log(logMessage);
            LOG.info(logMessage);
        } else {
            pushDevicesHandler().disallowPushNotificationFor(device);
            final String logMessage = "Disallowed push notifications for device "
                    + quote(device.getDeviceIdForDisplay());
            signingLogger().log(logMessage);
            LOG.info(logMessage);
        }
    }

    private PushDevicesHandler pushDevicesHandler() {
        return crontoHandler().getPushDevicesHandler();
    }

    /**
     * Converts store errors into StoreFailureException, as every public method here does.
     */
    private void persistToken(final CrontoToken token) {
        try {
            // The delegate is the object handed to the data provider. Changes made through the
            // CrontoToken wrapper must be reflected in it to be stored.
            crontoHandler().getTokenDataProvider().updateToken(token.getDelegate());
        } catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    /**
     * Convenience method for removing a token through the token data provider.
     *
     * @param token the token to remove
     */
    private void removeToken(final CrontoToken token) {
        try {
            crontoHandler().getTokenDataProvider().removeToken(token.getDelegate());
        } catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    /**
     * Utility method for making sure a user has a Cronto account.
     *
     * @param userId user to check
     * @throws EntityNotFoundException if the user does not have a Cronto account
     */
    private void ensureHasAccount(final UserId userId) {
        if (!hasCrontoAccount(userId)) {
            throw new EntityNotFoundException("User "
                + quote(userId) + " does not have a Cronto account");
        }
    }

    private CrontoHandler crontoHandler() {
        return crontoHandler.get();
    }

    private SigningLogger signingLogger() {
        return signingLogger.get();
    }

    /**
     * @return builder to configure instances.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static CrontoAdminServiceBuilder builder() {
        return new CrontoAdminServiceBuilder();
    }

    /**
     * Builder to configure instances.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class CrontoAdminServiceBuilder {

        @SuppressFBWarnings(justification = "generated code")
        private Provider<CrontoHandler> crontoHandler;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<CurrentAdministrator> administrator;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<AdminappAccessController> adminappAccessController;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<CrontoEventFactory> eventFactory;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<SigningLogger> signingLogger;

        @SuppressFBWarnings(justification = "generated code")
        CrontoAdminServiceBuilder() {
        }

        /**
         * Sets {@link CrontoAdminService#crontoHandler}.
         *
         * @param crontoHandler the crontoHandler
         * @return {@code this}
         */
        @SuppressFBWarnings(justification = "generated code")
        public CrontoAdminServiceBuilder crontoHandler(final Provider<CrontoHandler> crontoHandler) {
            this.crontoHandler = crontoHandler;
            return this;
        }

        /**
         * Sets {@link CrontoAdminService#administrator}.
         *
         * @param administrator the administrator
         * @return {@code this}
         */
        @SuppressFBWarnings(justification = "generated code")
        public CrontoAdminServiceBuilder administrator(final Provider<CurrentAdministrator> administrator) {
            this.administrator = administrator;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public CrontoAdminServiceBuilder adminappAccessController(
            final Provider<AdminappAccessController> adminappAccessController) {
            this.adminappAccessController = adminappAccessController;
            return this;
        }

        /**
         * Sets {@link CrontoAdminService#eventFactory}.
         *
         * @param eventFactory the CrontoEventFactory
         * @return {@code this}
         */
        @SuppressFBWarnings(justification = "generated code")
        public CrontoAdminServiceBuilder eventFactory(final Provider<CrontoEventFactory> eventFactory) {
            this.eventFactory = eventFactory;
            return this;
        }

        /**
         * Sets {@link CrontoAdminService#signingLogger}.
         *
         * @param signingLogger the signingLogger
         * @return {@code this}
         */
        @SuppressFBWarnings(justification = "generated code")
        public CrontoAdminServiceBuilder signingLogger(final Provider<SigningLogger> signingLogger) {
            this.signingLogger = signingLogger;
            return this;
        }

        /**
         * Builds a new instance with the configuration of this builder.
         *
         * @return the built instance.
         */
        @SuppressFBWarnings(justification = "generated code")
        public CrontoAdminService build() {
            // Builds with exactly the providers set on this builder; there are no defaults.
            return new CrontoAdminService(
                crontoHandler,
                administrator,
                adminappAccessController,
                eventFactory,
                signingLogger);
        }

        /**
         * @return the computed object string.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            // Prints the provider objects, not the values they would supply.
            return "CrontoAdminService.CrontoAdminServiceBuilder("
                + "crontoHandler=" + crontoHandler + ", "
                + "administrator=" + administrator + ", "
                + "adminappAccessController=" + adminappAccessController + ", "
                + "eventFactory=" + eventFactory + ", "
                + "signingLogger=" + signingLogger + ")";
        }

    }

}
