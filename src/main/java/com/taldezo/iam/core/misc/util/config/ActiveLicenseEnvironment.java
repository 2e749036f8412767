/*
 * Builds license-related runtime objects and flags from the instance's system properties. The
 * license file path feeds a loader, and the instances directory feeds a strict instance counter.
 * Both are combined with the audit logger into a plugin license manager. Analytics permission is
 * worked out separately, with a new loader on each call, and a missing or unloadable license
 * counts as a denial.
 */
package com.taldezo.iam.core.misc.util.config;

import com.taldezo.iam.license.application.service.management.LicenseUtils;
import com.taldezo.iam.license.domain.model.loader.LicenseLoadingException;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.license.domain.service.counter.DefaultInstanceCounter;
import com.taldezo.iam.license.domain.service.counter.InstanceCounter;
import com.taldezo.iam.license.domain.service.loader.LicenseLoader;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.framework.application.service.license.DefaultPluginConfigLicenseManager;
import com.taldezo.iam.system.property.IamSystemProperties;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Access to license specifics for the current instance global configuration.
 */
public final class ActiveLicenseEnvironment {

	public static DefaultPluginConfigLicenseManager activeLicenseManager() {
		return new DefaultPluginConfigLicenseManager(activeLicenseLoader(), activeInstanceCounter(),
				AuditLogger::log);
	}

	public static Path activeLicenseFile() {
		// Throws NoSuchElementException when no license property is set, so activeLicenseManager
		// fails the same way.
		return IamSystemProperties.getLicense().orElseThrow();
	}

	private static LicenseLoader activeLicenseLoader() {
		return LicenseLoader.forFile(activeLicenseFile());
	}

	public static InstanceCounter activeInstanceCounter() {
		Path instancesDirectory = IamSystemProperties.getInstancesDirectory();
		return DefaultInstanceCounter.strictInstanceCounter(instancesDirectory);
	}

	public static boolean getAnalyticsPermissionSetting() {
		// Example: a license that loads without the module and no override gives true, while a
		// missing license property gives empty and so false.
		return hasDisableAnalyticsModule()
				.map(hasModule -> !hasModule && !IamSystemProperties.hasDisableAnalyticsOverride())
				.orElse(false);
	}

	private static Optional<Boolean> hasDisableAnalyticsModule() {
		return IamSystemProperties.getLicense()
				.map(LicenseLoader::forFile)
				.flatMap(ActiveLicenseEnvironment::getLicenseFromLoader)
				.map(LicenseUtils::containsDisableAnalyticsModule);
	}

	private static Optional<License> getLicenseFromLoader(LicenseLoader loader) {
		try {
			return Optional.of(loader.loadLicense());
		} catch (LicenseLoadingException e) {
			// Only license loading failures become empty; other runtime exceptions propagate.
			return Optional.empty();
		}
	}

	private ActiveLicenseEnvironment() {
		// Blocks instantiation even through reflection.
		throw new AssertionError();
	}

}
