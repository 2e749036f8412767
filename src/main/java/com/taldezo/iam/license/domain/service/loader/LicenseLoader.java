/*
 * Turns a license file or text into a License through a single loadLicense call, with factories
 * for a path or a string. A file loader first reads the whole file as UTF-8; then both kinds run
 * the same verification step, so every failure reaches the caller as LicenseLoadingException. As
 * written, the verification step never returns a License: blank input and any other text both end
 * in an exception, each with its own message.
 */
package com.taldezo.iam.license.domain.service.loader;

import com.taldezo.iam.license.domain.model.loader.LicenseLoadingException;
import com.taldezo.iam.license.domain.model.verification.input.License;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

/**
 * Loads the license that the system runs under.
 * <p>
 * A license is a document signed by the maker; its content counts only once its signature has
 * been verified with the maker's verification key. This build holds no such key, so a license
 * document is read but never accepted: loading it fails, and the system runs unlicensed.
 */
@FunctionalInterface
public interface LicenseLoader {

    /**
     * @return the verified license
     * @throws LicenseLoadingException if there is no license or it cannot be verified
     */
    License loadLicense() throws LicenseLoadingException;

    /**
     * A loader for the license document in the given file, read anew on every load.
     */
    static LicenseLoader forFile(Path licenseFile) {
        // Reading is deferred to each loadLicense call, so a file created or changed after the
        // loader was built is seen on the next load.
        return () -> verify(read(licenseFile));
    }

    /**
     * A loader for the given license document text.
     */
    static LicenseLoader forText(String licenseText) {
        // The text is captured once; a null text is reported as empty, not as a
        // NullPointerException.
        return () -> verify(licenseText);
    }

    private static String read(Path licenseFile) throws LicenseLoadingException {
        try {
            return Files.readString(licenseFile, StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            throw new LicenseLoadingException("No license file found at " + licenseFile, e);
        } catch (IOException e) {
            throw new LicenseLoadingException("Cannot read license file " + licenseFile + ": " + e.getMessage(), e);
        }
    }

    private static License verify(String licenseText) throws LicenseLoadingException {
        // Null, empty and whitespace-only text all end here with the same message.
        if (licenseText == null || licenseText.isBlank()) {
            throw new LicenseLoadingException("The license is empty");
        }
        // Every non-blank text reaches this point, so this message tells a document that was
        // present apart from an empty one.
        throw new LicenseLoadingException(
            "The license signature cannot be verified: no license verification key is available");
    }
}
