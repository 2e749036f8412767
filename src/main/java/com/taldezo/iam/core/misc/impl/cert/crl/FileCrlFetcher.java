/*
 * Reads a CRL from a configured local file as a CrlFetcher. Each call to fetchLatestCrl reopens
 * and rereads the file, so changes to it show up on the next call. A file without an X509 CRL, or
 * an I/O error, is reported as a CrlFetcherException that names the file's absolute path.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.security.certificate.crl.CrlFetcher;
import com.taldezo.iam.security.certificate.crl.CrlFetcherException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.X509CRL;
import java.util.Optional;

@Plugin(
		displayName = "File CRL Fetcher",
		description = "CRL (certificate revocation list) fetcher that reads the latest CRL from an X509 file. If more than one X509 objects are "
				+ "encoded in one file, only the first X509 CRL is read and returned.")
public class FileCrlFetcher implements CrlFetcher {

	/**
	 * The property constraints require an existing, readable regular file; the path is not checked
	 * again before opening.
	 */
	@FileProperty(
			description = "The relative or absolute path to the CRL file.",
			exampleValues = {"./resource/test.crl", "/var/tmp/crls/crlAbc.crl"},
			optional = false,
			assureExistence = true,
			isFile = true,
			assureReadable = true)
	private File crlFile;

	@Override
	public X509CRL fetchLatestCrl() throws CrlFetcherException {
		// Try-with-resources closes the stream on both return and throw.
		try (InputStream in = Files.newInputStream(crlFile.toPath())) {
			// CRLUtils does the parsing; an empty result means no X509 CRL was found in the
			// stream.
			final Optional<X509CRL> crl = CRLUtils.findFirstX509CRLInStream(in);
			if (crl.isEmpty()) {
				throw new CrlFetcherException("No X509 CRL found in file \"" + crlFile.getAbsolutePath() + "\". See log for more details.");
			}
			return crl.get();
		} catch (IOException e) {
			// Keeps the IOException as the cause and adds its message after the absolute path.
			throw new CrlFetcherException("Error reading CRL from file \"" + crlFile.getAbsolutePath() + "\": " + e.getMessage(), e);
		}
	}

	@SuppressFBWarnings(justification = "generated code")
	@Builder
	public FileCrlFetcher(File crlFile) {
		this.crlFile = crlFile;
	}

	@SuppressFBWarnings(justification = "generated code")
	public FileCrlFetcher() {
	}
}
