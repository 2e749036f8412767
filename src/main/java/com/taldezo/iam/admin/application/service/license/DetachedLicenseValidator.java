/*
 * Checks license text against the running system and turns each reported violation into a
 * ValidatorError on the license field. validate asks DetachedLicenseManager for the list of
 * SystemLicenseViolation objects and maps each through mapViolation. mapViolation chooses an error
 * type from the violation's class and, for date violations, from its reason, then attaches the
 * figures the violation carries as named parameters. An empty list means the license is valid, and
 * license warnings are passed straight through from the manager.
 */
package com.taldezo.iam.admin.application.service.license;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResultType;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.misc.date.LocalDateHelper;
import com.taldezo.iam.license.application.service.management.DetachedLicenseManager;
import com.taldezo.iam.license.application.service.verification.store.LicenseUserCountingUserStore;
import com.taldezo.iam.license.domain.model.verification.exception.LicenseDateViolation;
import com.taldezo.iam.license.domain.model.verification.exception.LicenseInstanceCountViolation;
import com.taldezo.iam.license.domain.model.verification.exception.LicenseMacViolation;
import com.taldezo.iam.license.domain.model.verification.warnings.LicenseWarning;
import com.taldezo.iam.license.domain.service.verification.exception.SystemLicenseViolation;

import java.util.List;
import java.util.stream.Collectors;

public class DetachedLicenseValidator implements Validator<String> {

	/**
	 * Every mapped error is attached to this field name; the constants below name the parameters a
	 * message can use.
	 */
	private static final String LICENSE_JSON_REQUEST_FIELD = "license";

	private static final String LICENSE_ARGS_TODAY = "today";
	private static final String LICENSE_ARGS_VALID_FROM = "validFrom";
	private static final String LICENSE_ARGS_VALID_UNTIL = "validUntil";
	private static final String LICENSE_ARGS_PRESENT_INSTANCES = "presentInstances";
	private static final String LICENSE_ARGS_LICENSED_INSTANCES = "licensedInstances";
	private static final String LICENSE_ARGS_PRESENT_MAC_ADDRESSES = "presentMacAddresses";
	private static final String LICENSE_ARGS_LICENSED_MAC_ADDRESSES = "licensedMacAddresses";

	private final DetachedLicenseManager detachedLicenseManager;

	public DetachedLicenseValidator(DetachedLicenseManager detachedLicenseManager) {
		this.detachedLicenseManager = detachedLicenseManager;
	}

	@Override
	public ValidationResult validate(String obj) {
		// Each violation becomes one error, so three violations give an invalid result with three
		// errors.
		List<ValidatorError> errors = detachedLicenseManager.checkIfSystemCoveredByLicense(obj).stream()
				.map(DetachedLicenseValidator::mapViolation).collect(Collectors.toList());
		return errors.isEmpty() ? ValidationResult.valid() : ValidationResult.invalid(errors);
	}

	public List<LicenseWarning> getLicenseWarnings(String license, List<LicenseUserCountingUserStore> userCounters) {
		return detachedLicenseManager.collectLicenseWarnings(license, userCounters);
	}

	/**
	 * Example: an instance count violation with 2 licensed and 3 present instances becomes type
	 * INVALID_INSTANCES on field license, with licensedInstances 2 and presentInstances 3.
	 */
	private static ValidatorError mapViolation(SystemLicenseViolation exception) {
		ValidatorError.ValidatorErrorBuilder errorBuilder = ValidatorError.builder();

		errorBuilder.field(LICENSE_JSON_REQUEST_FIELD);

		if (exception instanceof LicenseInstanceCountViolation) {
			errorBuilder.type(LicenseViolation.INVALID_INSTANCES)
					.parameter(LICENSE_ARGS_LICENSED_INSTANCES,
							((LicenseInstanceCountViolation) exception).getNrOfLicensedInstances())
					.parameter(LICENSE_ARGS_PRESENT_INSTANCES,
							((LicenseInstanceCountViolation) exception).getNrOfPresentInstances());
		} else if (exception instanceof LicenseDateViolation) {
			// Each date reason carries only the dates its message needs, converted to LocalDate.
			// Expiry gives today and validUntil, not yet valid gives today and validFrom, and the
			// period variants add the other bound. A date violation with any other reason gets the
			// field but no type.
			LicenseDateViolation dateException = (LicenseDateViolation) exception;
			LicenseDateViolation.LicenseDateViolationReason reason = dateException.getReason();
			if (reason == LicenseDateViolation.LicenseDateViolationReason.DATE_EXPIRED) {
				errorBuilder.type(LicenseViolation.EXPIRED)
						.parameter(LICENSE_ARGS_TODAY,
								LocalDateHelper.toLocalDate(dateException.getCurrentDate().getDate()))
						.parameter(LICENSE_ARGS_VALID_UNTIL,
								LocalDateHelper.toLocalDate(dateException.getValidUntil().getDate()));
			} else if (reason == LicenseDateViolation.LicenseDateViolationReason.DATE_EXPIRED_PERIOD) {
				errorBuilder.type(LicenseViolation.EXPIRED_PERIOD)
						.parameter(LICENSE_ARGS_TODAY,
								LocalDateHelper.toLocalDate(dateException.getCurrentDate().getDate()))
						.parameter(LICENSE_ARGS_VALID_FROM,
								LocalDateHelper.toLocalDate(dateException.getValidFrom().getDate()))
						.parameter(LICENSE_ARGS_VALID_UNTIL,
								LocalDateHelper.toLocalDate(dateException.getValidUntil().getDate()));
			} else if (reason == LicenseDateViolation.LicenseDateViolationReason.DATE_NOT_YET_VALID) {
				errorBuilder.type(LicenseViolation.NOT_YET_VALID)
						.parameter(LICENSE_ARGS_TODAY,
								LocalDateHelper.toLocalDate(dateException.getCurrentDate().getDate()))
						.parameter(LICENSE_ARGS_VALID_FROM,
								LocalDateHelper.toLocalDate(dateException.getValidFrom().getDate()));
			} else if (reason == LicenseDateViolation.LicenseDateViolationReason.DATE_NOT_YET_VALID_PERIOD) {
				errorBuilder.type(LicenseViolation.NOT_YET_VALID_PERIOD)
						.parameter(LICENSE_ARGS_TODAY,
								LocalDateHelper.toLocalDate(dateException.getCurrentDate().getDate()))
						.parameter(LICENSE_ARGS_VALID_FROM,
								LocalDateHelper.toLocalDate(dateException.getValidFrom().getDate()))
						.parameter(LICENSE_ARGS_VALID_UNTIL,
								LocalDateHelper.toLocalDate(dateException.getValidUntil().getDate()));
			}
		} else if (exception instanceof LicenseMacViolation) {
			// Both MAC address lists are passed as their toString text, not as lists.
			errorBuilder.type(LicenseViolation.INVALID_MAC_ADDRESS)
					.parameter(LICENSE_ARGS_LICENSED_MAC_ADDRESSES,
							((LicenseMacViolation) exception).getLicensedMacAddrs().toString())
					.parameter(LICENSE_ARGS_PRESENT_MAC_ADDRESSES,
							((LicenseMacViolation) exception).getSystemMacAddrs().toString());
		} else {
			// Any other violation class falls back to WRONG_FORMAT with no parameters.
			errorBuilder.type(GenericError.WRONG_FORMAT);
		}
		return errorBuilder.build();
	}

	/**
	 * Error types for license problems; each constant's ID is identical to its name.
	 */
	public enum LicenseViolation implements ValidationResultType {
		MISSING_LICENSE("MISSING_LICENSE"), INVALID_INSTANCES("INVALID_INSTANCES"), INVALID_MAC_ADDRESS(
				"INVALID_MAC_ADDRESS"), EXPIRED("EXPIRED"), EXPIRED_PERIOD("EXPIRED_PERIOD"), NOT_YET_VALID(
				"NOT_YET_VALID"), NOT_YET_VALID_PERIOD("NOT_YET_VALID_PERIOD");

		private final String id;

		LicenseViolation(String id) {
			this.id = id;
		}

		@Override
		public String getId() {
			return id;
		}
	}
}
