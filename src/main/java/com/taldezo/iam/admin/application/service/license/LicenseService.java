/*
 * Manages the system license: it validates license text, activates it by writing it to the active
 * license file, reads back the active license and its text, and reports warnings and user counts.
 * Validation and warnings for given text go through DetachedLicenseValidator, warnings for the
 * active license through LicenseManager, and writing through LicenseDeployer. User counts come
 * from the optional UserStore, which is used only when it can be adapted to
 * LicenseUserCountingUserStore.
 */
package com.taldezo.iam.admin.application.service.license;

import com.taldezo.iam.admin.application.service.activation.ActivationStateWatcher;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.license.application.service.management.LicenseUtils;
import com.taldezo.iam.license.application.service.verification.store.LicenseUserCountingUserStore;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.license.domain.model.verification.warnings.LicenseWarning;
import com.taldezo.iam.license.domain.model.verification.warnings.UserCountWarning;
import com.taldezo.iam.plugin.framework.application.service.license.LicenseManager;
import com.taldezo.iam.system.property.IamSystemProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class LicenseService {

	private static final ELogger LOG = ELoggerFactory.getLogger(LicenseService.class);

	private final Path activeLicenseFile;
	private final LicenseManager activeLicenseManager;
	private final DetachedLicenseValidator detachedLicenseValidator;
	private final LicenseDeployer licenseDeployer;
	private final UserStore userStore;

	public LicenseService(Path activeLicenseFile, LicenseManager activeLicenseManager,
			DetachedLicenseValidator detachedLicenseValidator, LicenseDeployer licenseDeployer, UserStore userStore) {
		this.activeLicenseFile = Objects.requireNonNull(activeLicenseFile);
		this.activeLicenseManager = Objects.requireNonNull(activeLicenseManager);
		this.detachedLicenseValidator = Objects.requireNonNull(detachedLicenseValidator);
		this.licenseDeployer = Objects.requireNonNull(licenseDeployer);
		// Unlike the other dependencies, the user store may be null; the user counters and the
		// current user count are then empty.
		this.userStore = userStore;
	}

	/**
	 * Only a license that passes validation is deployed. Otherwise a fatal log entry is written
	 * and ViolationException is thrown, so nothing is written to disk.
	 */
	public ActivationStateWatcher.ActivationResult activate(String license) {
		ValidationResult result = validate(license);
		if (result.isValid()) {
			return deployLicense(license);
		} else {
			LOG.fatal(LogTypes.LICENSE_ERROR, "License is invalid.");
			throw new ViolationException("do not activate an invalid license.");
		}
	}

	public ValidationResult validate(String license) {
		return detachedLicenseValidator.validate(license);
	}

	/**
	 * The manager's EMPTY_LICENSE marker means no license is active and is reported as an empty
	 * Optional.
	 */
	public Optional<License> getActiveLicense() {
		License license = activeLicenseManager.getLicense();
		if (License.EMPTY_LICENSE.equals(license)) {
			return Optional.empty();
		}
		return Optional.of(license);
	}

	/**
	 * A missing file gives an empty Optional; a file that exists but cannot be read throws
	 * FailureException.
	 */
	public Optional<String> getActiveLicenseText() {
		if (Files.notExists(activeLicenseFile)) {
			return Optional.empty();
		}
		try {
			return Optional.of(Files.readString(activeLicenseFile, StandardCharsets.UTF_8));
		} catch (IOException ex) {
			throw new FailureException("failed to load license text", ex);
		}
	}

	/**
	 * Warnings use the same user counters as the active license does, but are computed only after
	 * the text validates.
	 */
	public List<LicenseWarning> getLicenseWarnings(String license) {
		ValidationResult validationResult = detachedLicenseValidator.validate(license);
		if (!validationResult.isValid()) {
			throw new ViolationException("refusing to return license warnings for invalid license");
		}
		return detachedLicenseValidator.getLicenseWarnings(license, getUserCounters());
	}

	/**
	 * User-count warnings are logged each time this runs: HIGH severity as an error, every other
	 * severity as a warning.
	 */
	public List<LicenseWarning> getActiveLicenseWarnings() {
		List<LicenseWarning> licenseWarnings = activeLicenseManager.collectLicenseWarnings(getUserCounters());
		logUserCountWarnings(licenseWarnings);
		return licenseWarnings;
	}

	public void logAnalyticsSetting() {
		LicenseUtils.writeAnalyticsStatusToLog(LOG, IamSystemProperties.hasDisableAnalyticsOverride(),
				activeLicenseFile, "");
	}

	private static void logUserCountWarnings(List<LicenseWarning> licenseWarnings) {
		licenseWarnings.stream().filter(UserCountWarning.class::isInstance)
				.forEach(LicenseService::logUserCountWarning);
	}

	private static void logUserCountWarning(LicenseWarning warning) {
		switch (warning.getSeverity()) {
			case HIGH:
				LOG.error(LogTypes.LICENSE_ERROR, warning.getText());
				break;
			default:
				LOG.warn(LogTypes.LICENSE_ERROR, warning.getText());
				break;
		}
	}

	/**
	 * Takes a count from each adapted store. A store that throws is skipped with a warning and a
	 * zero count is dropped, so a count of 0 or no counting store gives an empty Optional, while a
	 * count of 5 gives 5.
	 */
	public Optional<Integer> getCurrentUsers() {
		return getUserCounters().stream().map(LicenseService::tryCountLicenseRelevantUsers).flatMap(Optional::stream)
				.filter(it -> it > 0).max(Integer::compareTo);
	}

	private static Optional<Integer> tryCountLicenseRelevantUsers(LicenseUserCountingUserStore userStore) {
		try {
			return Optional.of(userStore.countLicenseRelevantUsers());
		} catch (Exception e) {
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Store Failure while counting license-relevant users", e);
			return Optional.empty();
		}
	}

	/**
	 * Yields at most one counter: none when the store is null or cannot be adapted to
	 * LicenseUserCountingUserStore.
	 */
	private List<LicenseUserCountingUserStore> getUserCounters() {
		return Optional.ofNullable(this.userStore).stream()
				.flatMap(store -> Adapter.adapt(store).ifPossibleTo(LicenseUserCountingUserStore.class).stream())
				.collect(Collectors.toList());
	}

	private ActivationStateWatcher.ActivationResult deployLicense(String license) {
		return licenseDeployer.deploy(activeLicenseFile, license);
	}
}
