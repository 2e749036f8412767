package com.taldezo.iam.admin.application.service.token.vasco;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpDevice;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.misc.data.OptionalValue;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.exceptions.ValidationException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import lombok.Builder;

import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Service to manage VASCO devices, e.g. enabling, disabling, synchronizing, deleting and updating their validity.
 */
@Builder
public class VascoOtpDeviceManagementService {
	private static final ELogger LOG = ELoggerFactory.getLogger(VascoOtpDeviceManagementService.class);

	private final VascoOtpDeviceRepository deviceRepo;
	private final CurrentAdministrator     admin;
	private final SigningLogger            signingLogger;

	@Inject
	public VascoOtpDeviceManagementService(final VascoOtpDeviceRepository deviceRepo,
										   final CurrentAdministrator admin,
										   final SigningLogger signingLogger) {

		this.deviceRepo = deviceRepo;
		this.admin = admin;
		this.signingLogger = signingLogger;
	}

	public Optional<VascoOtpDevice> findDeviceById(final VascoOtpDeviceId deviceId) {
		return deviceRepo.findDeviceById(deviceId);
	}

	public List<VascoOtpDevice> getFilteredDevices(final VascoOtpDeviceFilter filter) {
		return deviceRepo.getFilteredDevices(filter);
	}

	/**
	 * Enables a Vasco device so that it can be used by its assigned user. Calling this service is a no-op if the
	 * device is already enabled.
	 */
	public void enableDevice(final VascoOtpDeviceId deviceId) {

		// getDeviceById throws EntityNotFoundException for an unknown ID. The device is saved and
		// signed-logged only when its state actually changes, so repeated calls leave no audit
		// entry.
		VascoOtpDevice device = deviceRepo.getDeviceById(deviceId);

		if (!device.isEnabled()) {
			device.enable();
			deviceRepo.saveDevice(device);
			logAdminAction("enabled Vasco device " + deviceId);
		} else {
			LOG.debug("Not enabling device because it is already enabled.");
		}
	}

	/**
	 * Disables a Vasco device so that it cannot be used by its assigned user. Calling this service is a no-op if the
	 * device is already disabled.
	 */
	public void disableDevice(final VascoOtpDeviceId deviceId) {

		VascoOtpDevice device = deviceRepo.getDeviceById(deviceId);

		// Like enableDevice, a device that is already disabled causes no save and no signed log
		// entry.
		if (device.isEnabled()) {
			device.disable();
			deviceRepo.saveDevice(device);
			logAdminAction("disabled Vasco device " + deviceId);
		} else {
			LOG.debug("Not disabling device because it is already disabled.");
		}
	}

	/**
	 * Synchronizes the given Vasco device with the server. The OTPs are generated from the device that must be synced.
	 *
	 * @return <code>true</code> if the synchronization was successful, else <code>false</code>
	 */
	public boolean synchronizeDevice(final VascoOtpDeviceId deviceId, final String otp1, final String otp2) {

		// Both outcomes are signed-logged. The repository persists the token state even when
		// synchronization fails.
		boolean success = deviceRepo.synchronizeDevice(deviceId, otp1, otp2);

		if (success) {
			logAdminAction("successfully synchronized Vasco OTP device " + deviceId);
		} else {
			logAdminAction("failed to synchronize Vasco OTP device " + deviceId);
		}

		return success;
	}

	/**
	 * Permanently removes a Vasco OTP device from the application.
	 *
	 * @throws ViolationException in case the requested device is still assigned to a user
	 */
	public void deleteDevice(final VascoOtpDeviceId deviceId) {

		VascoOtpDevice device = deviceRepo.getDeviceById(deviceId);
		// This check must come before the delete. An assigned device raises ViolationException and
		// nothing is removed or logged.
		if (device.isAssigned()) {
			throw new ViolationException("Cannot delete Vasco OTP device that is still assigned");
		}

		deviceRepo.deleteDevice(deviceId);
		logAdminAction("deleted Vasco OTP device " + deviceId);
	}

	/**
	 * Validates the validity update for the device by trying to perform it on an in-memory aggregate. No data is
	 * changed and the aggregate is discarded afterwards.
	 */
	public ValidationResult validateDeviceValidityUpdate(final VascoOtpDeviceId deviceId, final OptionalValue<Date> validFrom,
														 final OptionalValue<Date> validTo) {

		// Only ValidationException becomes an invalid result. EntityNotFoundException for an
		// unknown device propagates. The device is never saved here.
		try {
			VascoOtpDevice device = deviceRepo.getDeviceById(deviceId);
			tryUpdateDeviceValidity(device, validFrom, validTo);

		} catch (ValidationException e) {
			return ValidationResult.invalid(e.getErrors());
		}

		return ValidationResult.valid();
	}

	/**
	 * Updates the validity of an assigned VASCO device. If any of the given dates is "undefined", the corresponding
	 * validity property of the device remains unchanged on update.
	 */
	public void updateDeviceValidity(final VascoOtpDeviceId deviceId, final OptionalValue<Date> validFrom,
									 final OptionalValue<Date> validTo) {
		VascoOtpDevice device = deviceRepo.getDeviceById(deviceId);
		// An invalid range throws before saveDevice, so the stored device stays unchanged and no
		// log entry is written.
		tryUpdateDeviceValidity(device, validFrom, validTo);
		deviceRepo.saveDevice(device);
		logAdminAction("updated validity of Vasco device " + deviceId + ": new validity " + validity(device));
	}

	private void tryUpdateDeviceValidity(VascoOtpDevice device, OptionalValue<Date> validFrom,
										 OptionalValue<Date> validTo) {

		// An undefined argument falls back to the stored date. For example, with only validTo
		// given, validFrom keeps its old value. A stored null date becomes Optional.empty again.
		Date oldValidFrom = device.getValidFrom().orElse(null);
		Date oldValidTo   = device.getValidTo().orElse(null);
		device.updateValidity(Optional.ofNullable(validFrom.orElse(oldValidFrom)),
				Optional.ofNullable(validTo.orElse(oldValidTo)));
	}

	private String validity(final VascoOtpDevice device) {
		// A missing date prints as "-", e.g. "from <date> to -".
		return "from " + device.getValidFrom().map(Date::toString).orElse("-")
				+ " to " + device.getValidTo().map(Date::toString).orElse("-");
	}

	private void logAdminAction(final String actionDesc) {
		// The administrator name is quoted through LogUtil.quote before it goes into the signed
		// log.
		signingLogger.log("Admin " + LogUtil.quote(admin.getName()) + " " + actionDesc);
	}

}
