/*
 * Writes new license text over the active license file and waits for the system to report how the
 * resulting activation went.
 */
package com.taldezo.iam.admin.application.service.license;

import com.taldezo.iam.admin.application.service.activation.ActivationStateWatcher;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.system.property.IamSystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.commons.io.FileUtils;

public class LicenseDeployer {

	public ActivationStateWatcher.ActivationResult deploy(Path activeLicenseFile, String licenseText) {
		ActivationStateWatcher watcher = ActivationStateWatcher.activationStateWatcher(
				IamSystemProperties.getActivatedConfigsDirectory(), Duration.ofMinutes(1));
		// The watcher on the activated configs directory is started before the file is written, so
		// the activation that the new file triggers can be observed.
		watcher.startActivation();
		File tempFile = null;
		try {
			// The temp file is created next to the active license file, so the replace stays
			// within one directory. deleteOnExit and the finally block remove the file if it is
			// left behind, and deleteQuietly accepts null when creation failed.
			tempFile = File.createTempFile("license.txt", ".tmp",
					activeLicenseFile.toFile().getParentFile());
			tempFile.deleteOnExit();
			Files.writeString(tempFile.toPath(), licenseText, StandardCharsets.UTF_8);
			com.taldezo.iam.base.misc.io.Files.replaceFile(tempFile, activeLicenseFile.toFile());
		} catch (IOException ex) {
			throw new FailureException("failed to write license text to active license file", ex);
		} finally {
			FileUtils.deleteQuietly(tempFile);
		}
		return watcher.waitForDeploymentResult().activationResult();
	}

}
