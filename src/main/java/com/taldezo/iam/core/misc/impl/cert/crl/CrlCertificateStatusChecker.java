/*
 * Decides whether an X.509 certificate is revoked by looking it up in an in-memory CRL that a
 * background daemon thread keeps refreshing through a pluggable fetcher. On activation,
 * initializeConfig does one synchronous fetch, starts the thread and then builds the optional
 * signature validator from the keystore. The thread alternates between normal fetches every
 * fetchIntervalSeconds and, after a failure, retries spaced retryIntervalSeconds apart. Each
 * successful fetch replaces activeCrl under activeCrlLock and writes it to an optional cache file,
 * which is read back when fetching fails. isRevoked snapshots activeCrl, rejects it if too old or
 * badly signed, and matches the certificate by serial number and issuer.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.core.misc.util.ExceptionUtils;
import com.taldezo.iam.core.misc.util.crypto.keystore.KeystoreConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.LongPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;
import com.taldezo.iam.security.certificate.CertificateStatusCheckerException;
import com.taldezo.iam.security.certificate.crl.CrlFetcher;
import com.taldezo.iam.security.certificate.crl.CrlFetcherException;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Principal;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;

@Plugin(displayName = "CRL Certificate Status Checker",
        description = "Certificate status checker using a CRL (certificate revocation list) to check the status of certificates."
                + "<p>Periodically updates the CRL using the configured \"CRL Fetcher\"."
                + " The latest fetched CRL is cached in memory and if configured, persisted into a file cache.</p>"
                + "<p>The CRL Distribution Point Extension of the certificate is <b>not</b> taken into account."
                + " Use plugin \"CRL Distribution Point Extension CRL Checker\" to consider the CRL Distribution Point Extension of the certificate being checked.</p>")
public class CrlCertificateStatusChecker implements CertificateStatusChecker
{
	/**
	 * Time unit factors used only inside the property annotations, as minimum and example values;
	 * for instance 24 * 60 * 60 gives 86400 seconds for one day.
	 */
	private static final long DAYS_PER_WEEK      = 7;
	private static final long HOURS_PER_DAY      = 24;
	private static final long MINUTES_PER_HOUR   = 60;
	private static final long SECONDS_PER_MINUTE = 60;

	protected static final String CRL_FETCHER_DISPLAY_NAME = "CRL Fetcher";

	/**
	 * Source of fresh CRLs, called once on the activating thread and then from the background
	 * thread; any CrlFetcherException it throws sends updateCrl to the file cache.
	 */
	@PluginProperty(displayName = CRL_FETCHER_DISPLAY_NAME, description = "The plug-in used to periodically obtain the CRL.", optional = false)
	private CrlFetcher crlFetcher;

	/**
	 * Spacing between normal fetches, measured from latestNormalCrlFetchTimestamp;
	 * validateConfiguration requires retryIntervalSeconds * retryCount not to exceed it, e.g. 3
	 * retries of 10 seconds need at least 30.
	 */
	@LongProperty(description = "The number of seconds between two attempts to fetch the current CRL."
			+ " This plug-in uses always the latest fetched CRL. Values lower than one minute (60) are not allowed."
			+ "<br/>"
			+ "  If the CRL cannot be fetched, a warning is logged and the plug-in tries again after the waiting some time"
			+ " specified by property <code>retry-interval-seconds</code>.",
	              minValue = SECONDS_PER_MINUTE, optional = false, exampleValues = {60, 10 * SECONDS_PER_MINUTE, MINUTES_PER_HOUR * SECONDS_PER_MINUTE, HOURS_PER_DAY * MINUTES_PER_HOUR * SECONDS_PER_MINUTE})
	private long fetchIntervalSeconds;
	/**
	 * These key strings match the field names and are what validateConfiguration passes to the
	 * value readers to get the effective values.
	 */
	private static final String FETCH_INTERVAL_SECONDS_PROPERTY = "fetchIntervalSeconds";


	/**
	 * Delay before the next retry, measured from latestRetryTimeStamp, which updateCrl sets on
	 * every failed fetch.
	 */
	@LongProperty(description = "If a CRL cannot be fetched (because the CRL fetcher plug-in throws an exception),"
			+ " this plug-in retries after waiting a certain time."
			+ " This property specifies the amount of seconds to wait before retrying."
			+ " The minimum allowed value is 10 seconds. ",
	              minValue = 10L, optional = false, exampleValues = {10L, 1 * SECONDS_PER_MINUTE, 10 * SECONDS_PER_MINUTE, MINUTES_PER_HOUR * SECONDS_PER_MINUTE})
	private long retryIntervalSeconds;
	private static final String RETRY_INTERVAL_SECONDS_PROPERTY = "retryIntervalSeconds";

	/**
	 * Upper bound for numberOfFailedRetries in retry mode; once reached, the thread leaves retry
	 * mode and waits for the next normal fetch.
	 */
	@IntegerProperty(description = "If a CRL cannot be fetched (because the CRL fetcher plug-in throws an exception),"
			+ " this plug-in retries after waiting a certain time"
			+ " specified by property <code>retry-interval-seconds</code>."
			+ " This property specifies the maximum number of retries before the plug-in gives up."
			+ " After giving up, the plug-in will try again after the normal fetch interval"
			+ " (specified by property <code>fetch-interval-seconds</code> has been passed."
			+ "<br/> The number of retries times the amount of time to wait between retries must not"
			+ " be greater than the fetch interval.",
	                 minValue = 0, optional = false, exampleValues = {3, 10})
	private int retryCount;
	private static final String RETRY_COUNT_PROPERTY = "retryCount";

	/**
	 * Age limit counted from the CRL's thisUpdate, not from when it was fetched and not from its
	 * nextUpdate; a CRL issued at 10:00 with 3600 counts as usable only while the clock is before
	 * 11:00.
	 */
	@LongProperty(
			displayName = "CRL Validity Seconds",
			description = "The number of seconds a CRL is considered valid. The validity is counted from the update time of "
					+ "the CRL (this is an attribute of the CRL itself and does not depend on the time it was fetched)."
					+ "<br/>"
					+ "Make sure that the validity period is considerably larger than the fetch interval."
					+ "<br/>"
					+ "The minimum value is one minute (60).",
	              minValue = 60L, maxValue = Integer.MAX_VALUE, optional = false, exampleValues = {MINUTES_PER_HOUR * SECONDS_PER_MINUTE, HOURS_PER_DAY * MINUTES_PER_HOUR * SECONDS_PER_MINUTE, DAYS_PER_WEEK * HOURS_PER_DAY * MINUTES_PER_HOUR * SECONDS_PER_MINUTE})
	private long crlValiditySeconds;
	private static final String CRL_VALIDITY_SECONDS_PROPERTY = "crlValiditySeconds";

	/**
	 * When true, an expired or missing CRL makes isRevoked report every checked certificate as
	 * revoked instead of throwing; an invalid signature still throws either way.
	 */
	@BooleanProperty(
			displayName = "Fail Silently If CRL Expired",
			description = "Optional property specifying how this class certificate status checker should behave if the latest available CRL has expired:<br/>" +
					" If set to <code>TRUE</code>, calling method <code>isRevoked(X509Certificate)</code> always returns <code>true</code> and a warning is logged.<br/>" +
					" If set to <code>FALSE</code> (the default), calling method <code>isRevoked(X509Certificate)</code> will result in a <class>CertificateStatusCheckerException</class>.",
			defaultValue = "false", optional = true
	)
	private boolean failSilentlyIfCrlExpired;

	/**
	 * Optional fallback file: updateCrl overwrites it with the encoded CRL after each successful
	 * fetch and reads it through cacheFileCrlFetcher when the fetcher fails, which also lets a
	 * restart recover a CRL while the fetcher is unreachable.
	 */
	@FileProperty(description = "Specifies a readable and writable file used by the plug-in to cache the latest fetched CRL."
			+ " This is valuable in the case of a server restart at a time when there is a valid CRL from the last successful fetch but"
			+ " no CRL can be fetched at startup. In this case, the locally cached file is used."
			+ "<br/> This property is optional. If not defined, no local file cache will be used."
			+ "<br/> <i>Caution:</i>"
			+ "Make sure the file is readable and writable. Be careful with relative paths and permissions.",
	              optional = true, assureExistence = true, isFile = true, assureReadable = true, assureWritable = true,
	              exampleValues = {"/var/tmp/airlock-crl-cache", "./airlock-crl-cache"})
	private File cacheFile;

	/**
	 * When set, certificates whose issuer name does not fully match this pattern skip the CRL
	 * lookup and isRevoked returns false for them; when null, every certificate is checked.
	 */
	@RegexProperty(
			description = "Specifies that only certificates with a issuer matching against this pattern are checked against the CRL. "
					+ "Certificates that do not match this pattern are ignored and true is returned upon the check.",
			exampleValues = "CN=SwissSign SuisseID Platinum CA 2010 - G2, .*",
			optional = true
	)
	private Pattern includedIssuer;

	/**
	 * Optional; loadKeyStore turns it into crlSignatureValidator, and without it no CRL signature
	 * is checked.
	 */
	@PluginProperty(
			description = "The keystore containing the CA certificate to verify the signature of the CRL.",
			optional = true
	)
	private KeystoreConfig keystoreConfig;
	private static final ELogger LOG = ELoggerFactory.getLogger(CrlCertificateStatusChecker.class);


	/**
	 * Serializes this instance's writes to and reads from cacheFile so a read does not overlap a
	 * write.
	 */
	private final Object cacheFileLock = new Object();
	/**
	 * Reads cacheFile back as a CRL; stays null when no cacheFile is configured, which
	 * loadFromLocalFileCache reports as a fetch failure.
	 */
	private FileCrlFetcher cacheFileCrlFetcher;

	/**
	 * CRL used for all checks; null until a fetch or cache load succeeds. The fetcher thread
	 * writes it and request threads read it, both under activeCrlLock.
	 */
	private X509CRL activeCrl;
	private final Object activeCrlLock = new Object();

	/**
	 * Null means CRL signatures are not checked.
	 */
	private CrlSignatureValidator crlSignatureValidator;

	/**
	 * Start of the current normal interval; set when the thread starts and just before each normal
	 * fetch.
	 */
	private Instant latestNormalCrlFetchTimestamp;
	/**
	 * Non-null puts the thread in retry mode; set by every failed updateCrl, including ones that
	 * fall back to the cache, and cleared by a successful fetch or when retries are given up.
	 */
	@SuppressFBWarnings({"AT_UNSAFE_RESOURCE_ACCESS_IN_THREAD",
			"AT_UNSAFE_RESOURCE_ACCESS_IN_THREAD"})
	private Instant latestRetryTimeStamp;
	/**
	 * Counts failed fetches since the last success or give-up, including the failed normal fetch
	 * that started retry mode.
	 */
	private int     numberOfFailedRetries;
	/**
	 * Null before activation and after stopCrlFetcherThread, which lets
	 * initializeCacheAndServiceThread start a new thread.
	 */
	private Thread  serviceThread;

	/**
	 * Sets the configuration directly instead of through property injection; initializeConfig is
	 * still needed to start fetching, and its loadKeyStore step replaces the validator given here
	 * with one built from keystoreConfig, or with null.
	 */
	@VisibleForTesting
	public CrlCertificateStatusChecker(CrlFetcher crlFetcher, long fetchIntervalSeconds,
	                                   long retryIntervalSeconds, int retryCount, long crlValiditySeconds,
	                                   boolean failSilentlyIfCrlExpired, File cacheFile,
	                                   Pattern includedIssuer, CrlSignatureValidator crlSignatureValidator)
	{
		this.crlFetcher = crlFetcher;
		this.fetchIntervalSeconds = fetchIntervalSeconds;
		this.retryIntervalSeconds = retryIntervalSeconds;
		this.retryCount = retryCount;
		this.crlValiditySeconds = crlValiditySeconds;
		this.failSilentlyIfCrlExpired = failSilentlyIfCrlExpired;
		this.cacheFile = cacheFile;
		this.includedIssuer = includedIssuer;
		this.crlSignatureValidator = crlSignatureValidator;
	}

	/**
	 * Builds the signature validator from keystoreConfig; the Optional chain yields null when no
	 * keystore is configured or loadKeystore returns null.
	 */
	private void loadKeyStore()
	{
		crlSignatureValidator = Optional.ofNullable(keystoreConfig)
				.map(config -> config.loadKeystore())
				.map(keyStore -> new CrlSignatureValidator(keyStore))
				.orElse(null);

	}

	/**
	 * Returns false without consulting the CRL for certificates outside includedIssuer; otherwise
	 * the answer comes from crlCheck, which may throw when no usable CRL is available.
	 */
	@Override
	public boolean isRevoked(X509Certificate certificate) throws CertificateStatusCheckerException
	{
		if (isIssuerCheckEnabled() && !certificateIssuerMatches(certificate)) {
			return false;
		}
		return crlCheck(certificate);
	}

	/**
	 * Builds the expiry message for crlCheck; with an issuer filter it names the pattern,
	 * otherwise it appends the CRL details from getCrlInfo, which also copes with a null CRL.
	 */
	private String determineErrorMessage(X509CRL myCrl)
	{
		String logMessage = "The most current available CRL is no longer valid.";
		if (includedIssuer != null) {
			return logMessage + " All certificates with issuer matching " + includedIssuer + " cannot be validated anymore and will therefore fail.";
		}
		return logMessage + " No certificates can be validated anymore: " + getCrlInfo(myCrl);
	}

	/**
	 * Throws rather than returning false when the issuer is missing, so an unidentifiable issuer
	 * fails the check instead of skipping it; the message shows the serial number in hexadecimal.
	 */
	private boolean certificateIssuerMatches(X509Certificate certificate) throws CertificateStatusCheckerException
	{
		Principal issuer = certificate.getIssuerDN();
		if (issuer == null) {
			LOG.debug("Certificate " + certificate + " does not have an issuer");
			throw new CertificateStatusCheckerException("Cannot determine the issuer of the certificate" + certificate.getSerialNumber().toString(16));
		}
		return certificateMatchesRequiredIssuer(issuer);
	}

	/**
	 * Uses matches(), so the whole issuer name must fit the pattern and a pattern without a
	 * trailing .* rejects longer names. A blank name is treated like a missing issuer and throws.
	 */
	private boolean certificateMatchesRequiredIssuer(Principal issuer) throws CertificateStatusCheckerException
	{
		String name = issuer.getName();
		if (StringUtils.isBlank(name)) {
			LOG.debug("Certificate issuer does not have a name");
			throw new CertificateStatusCheckerException("Cannot determine the issuer name of the certificate" + issuer);
		}
		if (includedIssuer.matcher(name).matches()) {
			LOG.debug("Issuer" + includedIssuer + " matches " + name);
			return true;
		}
		LOG.debug("Do not use the current CRL with issuer " + includedIssuer + " for " + name);
		return false;
	}

	/**
	 * Evaluated first in isRevoked, so certificateMatchesRequiredIssuer only runs with a non-null
	 * pattern.
	 */
	private boolean isIssuerCheckEnabled()
	{
		if (includedIssuer != null) {
			LOG.debug("Checking certificate only if issuer matches " + includedIssuer);
			return true;
		}
		LOG.debug("Checking all certificates regardless of issuer");
		return false;
	}

	/**
	 * Takes one snapshot of activeCrl and uses it for every step, so a concurrent update cannot
	 * swap the CRL between the age check, the signature check and the lookup. The age check comes
	 * first because it also handles a null CRL, keeping null away from the later calls.
	 */
	private boolean crlCheck(X509Certificate certificate) throws CertificateStatusCheckerException
	{
		final X509CRL myCrl;
		synchronized (activeCrlLock) {
			myCrl = activeCrl;
		}
		if (!isCrlStillValid(myCrl)) {
			String logMessage = determineErrorMessage(myCrl);
			LOG.warn(LogTypes.SERVER_INFO_SYS, logMessage);
			// Here true means revoked, so failing silently still rejects the certificate rather
			// than letting it pass.
			if (failSilentlyIfCrlExpired) {
				return true;
			}
			throw new CertificateStatusCheckerException(logMessage);
		}
		if (!isSignatureValid(myCrl)) {
			String logMessage = "CRL cannot be used because its signature is invalid: " + getCrlInfo(myCrl);
			LOG.warn(LogTypes.SERVER_INFO_SYS, logMessage);
			throw new CertificateStatusCheckerException(logMessage);
		}

		return isRevokedOnCRL(certificate, myCrl);
	}

	private boolean isSignatureValid(X509CRL myCrl)
	{
		return crlSignatureValidator == null || crlSignatureValidator.isValid(myCrl);
	}

	/**
	 * Uses the provider's X509CRL.isRevoked as a quick filter and confirms a positive answer with
	 * reallyRevoked, which compares serial and issuer itself; a negative answer is accepted as is.
	 */
	private boolean isRevokedOnCRL(X509Certificate certificate, X509CRL myCrl)
	{
		if (!myCrl.isRevoked(certificate)) {
			return false;
		}
		LOG.debug("Framework implementation thinks certificate is on the blacklist");
		return reallyRevoked(certificate, myCrl);
	}

	/**
	 * A null entry set means the CRL lists no revoked certificates; otherwise all entries are
	 * scanned in turn until one matches.
	 */
	private boolean reallyRevoked(X509Certificate certificate, X509CRL myCrl)
	{
		Set<? extends X509CRLEntry> revokedCertificates = myCrl.getRevokedCertificates();
		if (revokedCertificates == null) {
			LOG.debug("There are no certificates on the blacklist");
			return false;
		}
		for (X509CRLEntry crlEntry : revokedCertificates) {
			if (matches(certificate, myCrl, crlEntry)) {
				LOG.debug("Certificate is on blacklist with custom CRL implementation");
				return true;
			}
		}
		LOG.debug("Certificate is not on blacklist when checking with custom CRL implementation");
		return false;
	}

	/**
	 * Both serial number and issuer must agree, since serial numbers are unique only per issuer;
	 * an entry with the same serial but belonging to a different CA does not match.
	 */
	private boolean matches(X509Certificate certificate, X509CRL myCrl, X509CRLEntry crlEntry)
	{
		return Objects.equals(certificate.getSerialNumber(), crlEntry.getSerialNumber())
				&& Objects.equals(certificate.getIssuerX500Principal(), issuerOfCRLEntry(myCrl, crlEntry));
	}

	/**
	 * An entry may name its own certificate issuer, as in indirect CRLs; without one the entry
	 * belongs to the CRL's issuer.
	 */
	private X500Principal issuerOfCRLEntry(X509CRL myCrl, X509CRLEntry crlEntry)
	{
		if (crlEntry.getCertificateIssuer() != null) {
			return crlEntry.getCertificateIssuer();
		}
		return myCrl.getIssuerX500Principal();
	}

	@VisibleForTesting
	void setIncludedIssuer(Pattern includedIssuer)
	{
		this.includedIssuer = includedIssuer;
	}

	/**
	 * Writes activeCrl directly, bypassing fetching, the age check and the cache file.
	 */
	@VisibleForTesting
	void setActiveCrl(X509CRL activeCrl)
	{
		this.activeCrl = activeCrl;
	}

	@VisibleForTesting
	void setCrlValiditySeconds(long crlValiditySeconds)
	{
		this.crlValiditySeconds = crlValiditySeconds;
	}

	/**
	 * Used both before each check and on freshly fetched CRLs, and ignores nextUpdate. Example:
	 * thisUpdate 08:00 with crlValiditySeconds 86400 is valid until 08:00 the next day, exclusive.
	 */
	private boolean isCrlStillValid(X509CRL crl)
	{
		if (crl == null) {
			LOG.info("WARNING: CRL is null! Check logs of last CRL fetching for details. Certificate checks will fail!!");
			return false;
		}
		return crl.getThisUpdate().toInstant().plus(Duration.ofSeconds(crlValiditySeconds)).isAfter(Instant.now());
	}

	/**
	 * Reads the effective configured values rather than fields. Example: retry interval 30 and
	 * retry count 3 give 90, so a fetch interval of 60 is rejected with the error attached to the
	 * fetch interval property; a fetch interval above the CRL validity only logs a warning.
	 */
	@ConfigurationValidator
	public static void validateConfiguration(PluginConfiguration config,
	                                         ConfigurationEnvironment env,
	                                         ConfigurationContext context,
	                                         Environment validationEnvironment)
			throws ConfigurationException
	{
		long retryIntSecs = LongPropertyValueReader.effectiveLongConfigValue(config, RETRY_INTERVAL_SECONDS_PROPERTY, env, context);
		int retryCount = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, RETRY_COUNT_PROPERTY, env, context);
		long fetchIntervalSeconds = LongPropertyValueReader.effectiveLongConfigValue(config, FETCH_INTERVAL_SECONDS_PROPERTY, env, context);
		long crlValiditySeconds = LongPropertyValueReader.effectiveLongConfigValue(config, CRL_VALIDITY_SECONDS_PROPERTY, env, context);
		if (retryIntSecs * retryCount > fetchIntervalSeconds) {
			throw new PropertyConstraintViolationException(
					FETCH_INTERVAL_SECONDS_PROPERTY, config, env, context,
					"Invalid configuration: \"" +
							"Retry Interval Seconds" + "\" * \"" +
							"Retry Count" + "\" must not be greater than \"" +
							"Fetch Interval Seconds" + "\"");
		}
		if (fetchIntervalSeconds > crlValiditySeconds) {
			LOG.warn(LogTypes.CONFIGURATION_ERROR, "CRL fetch interval is greater than CRL validity period. "
					+ "This may result in many situations with no valid CRL.");
		}
	}

	/**
	 * The first fetch happens before loadKeyStore runs, which is harmless because signatures are
	 * checked only in crlCheck, not when a CRL is installed.
	 */
	@AfterConfigActivation
	void initializeConfig()
	{
		initializeCacheAndServiceThread();
		loadKeyStore();
	}

	/**
	 * The cache reader must exist before startCrlFetcherThread, because the first updateCrl may
	 * fall back to it. A live thread is kept, so a second call does not start a second fetcher,
	 * though the cache reader is rebuilt.
	 */
	void initializeCacheAndServiceThread()
	{
		if (cacheFile != null) {
			cacheFileCrlFetcher = PluginPropertyBuilderInitializer.pluginBuilder(FileCrlFetcher.FileCrlFetcherBuilder.class).crlFile(cacheFile).build();
		}

		if (serviceThread == null || !serviceThread.isAlive()) {
			serviceThread = startCrlFetcherThread();
		}
	}

	/**
	 * Does the first fetch on the calling thread so a CRL is in place before activation returns,
	 * then stamps the start of the first normal interval. The loop ends on interrupt; an interrupt
	 * during a sleep still lets that pass's updateCrl run before the condition is checked.
	 */
	private Thread startCrlFetcherThread()
	{
		if (!updateCrl()) {
			LOG.warn(LogTypes.SERVER_INFO_SYS, "Failed to initially load CRL (see above log messages for more details). "
					+ "Certificate logins will likely fail!");
		}
		latestNormalCrlFetchTimestamp = Instant.now();

		Thread fetcherThread = new Thread(() -> {
			LOG.info(LogTypes.SERVER_INFO_SYS, "Started thread updating CRL every " + fetchIntervalSeconds + " seconds");

			// noinspection LoopConditionNotUpdatedInsideLoop
			while (!Thread.interrupted()) {
				// In retry mode this value is used only in the give-up message.
				final Instant nextNormalUpdateTime = latestNormalCrlFetchTimestamp.plus(Duration.ofSeconds(fetchIntervalSeconds));
				if (latestRetryTimeStamp != null) {
					// we are in retry mode
					Instant nextRetryTime = latestRetryTimeStamp.plus(Duration.ofSeconds(retryIntervalSeconds));
					// Worked trace with retryCount 3: the failed normal fetch sets the counter to
					// 1, two failed retries bring it to 3, and the next pass gives up, so at most
					// two retries follow a normal failure.
					if (numberOfFailedRetries < retryCount) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Sleep until " + nextRetryTime + " before re-trying to load CRL");
						}
						sleepUntil(nextRetryTime);
						updateCrl();
					} else {
						// we reached the retry count, give up and wait for the normal update interval.
						LOG.warn(LogTypes.SERVER_INFO_SYS, "Giving up re-trying to reload CRL using CRL fetcher plugin "
								+ crlFetcher.getClass().getName() + " after " + retryCount + " failed attempts."
								+ " Will try again after the normal update interval (at " + nextNormalUpdateTime + ")");
						// Clearing both fields leaves retry mode; the next pass sleeps until the
						// normal time, which may already have passed if the retries took long,
						// making sleepUntil return at once.
						synchronized (activeCrlLock) {
							numberOfFailedRetries = 0;
							latestRetryTimeStamp = null;
						}
					}
				} else {
					LOG.debug("Sleep until " + nextNormalUpdateTime + " before trying to load CRL");
					sleepUntil(nextNormalUpdateTime);
					// Stamped before fetching so the fetch duration does not shift the next
					// interval.
					synchronized (activeCrlLock) {
						latestNormalCrlFetchTimestamp = Instant.now();
					}
					updateCrl();
				}
			}
		});

		// A daemon thread does not keep the JVM alive on shutdown.
		fetcherThread.setDaemon(true);
		fetcherThread.start();
		return fetcherThread;
	}

	/**
	 * The join waits for any fetch in progress to return, because the loop checks the interrupt
	 * only between passes; without a started thread requireNonNull throws NullPointerException.
	 */
	@VisibleForTesting
	void stopCrlFetcherThread() throws InterruptedException
	{
		Thread validServiceThread = Objects.requireNonNull(serviceThread, "AfterConfigActivation has not been called");
		validServiceThread.interrupt();
		LOG.debug("Interrupted CRL fetcher thread " + serviceThread);
		validServiceThread.join();
		serviceThread = null;
	}

	/**
	 * Interruption ends the sleep early and re-sets the thread's interrupt flag, which the loop
	 * condition in startCrlFetcherThread then sees.
	 */
	private static void sleepUntil(Instant wakeupTime)
	{
		try {
			// a wakeup time in the past must not make Thread.sleep throw
			Thread.sleep(Math.max(0L, Duration.between(Instant.now(), wakeupTime).toMillis()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns true if a fetched or cached CRL was installed and false otherwise. A fetched CRL
	 * that is already too old counts as a failed fetch. A cached CRL is installed without that age
	 * check and still advances the retry counter, so the thread keeps retrying the real fetcher;
	 * the finally block warns whenever activeCrl is unusable afterwards.
	 */
	private boolean updateCrl()
	{
		try {
			LOG.debug("Trying to fetch CRL using CRL fetcher plugin " + crlFetcher.getClass().getName());
			X509CRL newCrl = crlFetcher.fetchLatestCrl();
			if (!isCrlStillValid(newCrl)) {
				throw new CrlFetcherException("CRL no longer valid");
			}
			// Counter reset, CRL swap and file write share one lock, and the swap must come first
			// because storeCrlInFileCache writes activeCrl rather than newCrl.
			synchronized (activeCrlLock) {
				numberOfFailedRetries = 0;
				latestRetryTimeStamp = null;
				activeCrl = newCrl;
				try {
					storeCrlInFileCache();
				} catch (CRLException | IOException e) {
					LOG.warn(LogTypes.SERVER_INFO_SYS, "Could not save fetched CRL in local file cache (" + e.getMessage() + ")");
				}
			}
			LOG.info(LogTypes.SERVER_INFO_SYS, "Successfully updated CRL using CRL fetcher plugin " + crlFetcher.getClass().getName() + ": " + getCrlInfo(newCrl));
			return true;

		} catch (CrlFetcherException e) {
			try {
				// try load it from file cache
				X509CRL crl = loadFromLocalFileCache();
				// successfully loaded a file from the cache, increase retry counter
				synchronized (activeCrlLock) {
					numberOfFailedRetries++;
					latestRetryTimeStamp = Instant.now();
					activeCrl = crl;
				}
				LOG.warn(LogTypes.SERVER_INFO_SYS, "Loaded CRL from local file cache" +
								" because could not fetch it using CRL fetcher plugin " + crlFetcher.getClass().getName() +
								" (" + "Reason: " + e.getMessage() + ")",
						e);
				return true;
			} catch (CrlFetcherException e1) {
				LOG.warn(LogTypes.SERVER_INFO_SYS, "Could not update CRL using CRL fetcher plugin " + crlFetcher.getClass().getName() +
						" and could not load it from local file cache"
						+
						" (" +
						"Reason for failure of CRL fetcher: " + ExceptionUtils.getNestedThrowableString(e) +
						". Reason of failure reading from file cache: " + e1.getMessage() + ")");
				// Nothing is installed here, so the previous activeCrl, possibly null, stays in
				// use.
				synchronized (activeCrlLock) {
					numberOfFailedRetries++;
					latestRetryTimeStamp = Instant.now();
				}
			}
		} finally {
			final X509CRL myCrl;
			synchronized (activeCrlLock) {
				myCrl = activeCrl;
			}
			if (!isCrlStillValid(myCrl)) {
				LOG.warn(LogTypes.SERVER_INFO_SYS, "The most current available CRL is no longer valid."
						+ " No certificates can be validated anymore: " + getCrlInfo(myCrl));
			}
		}
		return false;
	}

	/**
	 * Valid until is thisUpdate plus crlValiditySeconds, e.g. issued at 12:00 with 3600 gives
	 * 13:00; nextUpdate is printed for information only, and a missing issuer, nextUpdate or entry
	 * set prints n/a.
	 */
	private String getCrlInfo(X509CRL crl)
	{
			if (crl == null) {
				return "[crl null]";
			}
		StringBuilder sb = new StringBuilder();
		sb.append("[CRL issuer: ");
		sb.append(crl.getIssuerX500Principal() == null ? "n/a" : crl.getIssuerX500Principal().getName());
		sb.append(']');
		sb.append("[issued on: ");
		sb.append(crl.getThisUpdate());
		sb.append(']');
		sb.append(']');
		sb.append("[valid until: ");
		sb.append(new Date(crl.getThisUpdate().getTime() + crlValiditySeconds * 1000));
		sb.append(']');
		sb.append("[next update on: ");
		sb.append(crl.getNextUpdate() == null ? "n/a" : crl.getNextUpdate());
		sb.append(']');
		sb.append("[no of revoked certificates: ");
		sb.append(crl.getRevokedCertificates() == null ? "n/a" : crl.getRevokedCertificates().size());
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Writes activeCrl, not a parameter, so callers must install the new CRL first;
	 * Files.newOutputStream with no options creates the file or truncates an existing one.
	 */
	private void storeCrlInFileCache() throws IOException, CRLException
	{
		if (cacheFile == null) {
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Storing CRL in local file cache in file \"" + cacheFile + "\"");
		}
		synchronized (cacheFileLock) {
			try (OutputStream out = Files.newOutputStream(cacheFile.toPath())) {
				out.write(activeCrl.getEncoded());
				out.flush();
			}
		}
	}

	/**
	 * A disabled cache is reported as CrlFetcherException so updateCrl handles it like any other
	 * cache failure.
	 */
	private X509CRL loadFromLocalFileCache() throws CrlFetcherException
	{
		if (cacheFileCrlFetcher == null) {
			throw new CrlFetcherException("File cache is disabled in configuration. See property \"cacheFile\".");
		}
		synchronized (cacheFileLock) {
			return cacheFileCrlFetcher.fetchLatestCrl();
		}
	}


	/**
	 * Alternative to the constructor for assembling an instance; unset numbers stay 0 and unset
	 * references null.
	 */
	@SuppressFBWarnings(
			justification = "generated code"
	)
	public static CrlCertificateStatusCheckerBuilder builder()
	{
		return new CrlCertificateStatusCheckerBuilder();
	}

	@SuppressFBWarnings(
			justification = "generated code"
	)
	public CrlCertificateStatusChecker()
	{
	}

	/**
	 * Collects the constructor arguments; build passes them in the constructor's order without
	 * validating them or starting any fetching.
	 */
	@SuppressFBWarnings(
			justification = "generated code"
	)
	public static class CrlCertificateStatusCheckerBuilder
	{
		@SuppressFBWarnings(
				justification = "generated code"
		)
		private CrlFetcher crlFetcher;
		@SuppressFBWarnings(
				justification = "generated code"
		)
		private long fetchIntervalSeconds;
		@SuppressFBWarnings(
				justification = "generated code"
		)
		private long retryIntervalSeconds;
		@SuppressFBWarnings(
				justification = "generated code"
		)
		private int retryCount;
		@SuppressFBWarnings(
				justification = "generated code"
		)
		private long crlValiditySeconds;
		@SuppressFBWarnings(
				justification = "generated code"
		)
		private boolean failSilentlyIfCrlExpired;
		@SuppressFBWarnings(
				justification = "generated code"
		)
		private File cacheFile;
		@SuppressFBWarnings(
				justification = "generated code"
		)
		private Pattern includedIssuer;
		@SuppressFBWarnings(
				justification = "generated code"
		)
		private CrlSignatureValidator crlSignatureValidator;

		@SuppressFBWarnings(
				justification = "generated code"
		)
		CrlCertificateStatusCheckerBuilder()
		{
		}

		@SuppressFBWarnings(
				justification = "generated code"
		)
		public CrlCertificateStatusChecker.CrlCertificateStatusCheckerBuilder crlFetcher(CrlFetcher crlFetcher)
		{
			this.crlFetcher = crlFetcher;
			return this;
		}

		@SuppressFBWarnings(
				justification = "generated code"
		)
		public CrlCertificateStatusChecker.CrlCertificateStatusCheckerBuilder fetchIntervalSeconds(long fetchIntervalSeconds)
		{
			this.fetchIntervalSeconds = fetchIntervalSeconds;
			return this;
		}

		@SuppressFBWarnings(
				justification = "generated code"
		)
		public CrlCertificateStatusChecker.CrlCertificateStatusCheckerBuilder retryIntervalSeconds(long retryIntervalSeconds)
		{
			this.retryIntervalSeconds = retryIntervalSeconds;
			return this;
		}

		@SuppressFBWarnings(
				justification = "generated code"
		)
		public CrlCertificateStatusChecker.CrlCertificateStatusCheckerBuilder retryCount(int retryCount)
		{
			this.retryCount = retryCount;
			return this;
		}

		@SuppressFBWarnings(
				justification = "generated code"
		)
		public CrlCertificateStatusChecker.CrlCertificateStatusCheckerBuilder crlValiditySeconds(long crlValiditySeconds)
		{
			this.crlValiditySeconds = crlValiditySeconds;
			return this;
		}

		@SuppressFBWarnings(
				justification = "generated code"
		)
		public CrlCertificateStatusChecker.CrlCertificateStatusCheckerBuilder failSilentlyIfCrlExpired(boolean failSilentlyIfCrlExpired)
		{
			this.failSilentlyIfCrlExpired = failSilentlyIfCrlExpired;
			return this;
		}

		@SuppressFBWarnings(
				justification = "generated code"
		)
		public CrlCertificateStatusChecker.CrlCertificateStatusCheckerBuilder cacheFile(File cacheFile)
		{
			this.cacheFile = cacheFile;
			return this;
		}

		@SuppressFBWarnings(
				justification = "generated code"
		)
		public CrlCertificateStatusChecker.CrlCertificateStatusCheckerBuilder includedIssuer(Pattern includedIssuer)
		{
			this.includedIssuer = includedIssuer;
			return this;
		}

		@SuppressFBWarnings(
				justification = "generated code"
		)
		public CrlCertificateStatusChecker.CrlCertificateStatusCheckerBuilder crlSignatureValidator(CrlSignatureValidator crlSignatureValidator)
		{
			this.crlSignatureValidator = crlSignatureValidator;
			return this;
		}

		@SuppressFBWarnings(
				justification = "generated code"
		)
		public CrlCertificateStatusChecker build()
		{
			return new CrlCertificateStatusChecker(crlFetcher, fetchIntervalSeconds, retryIntervalSeconds, retryCount, crlValiditySeconds, failSilentlyIfCrlExpired, cacheFile, includedIssuer, crlSignatureValidator);
		}

		@Override
		@SuppressFBWarnings(
				justification = "generated code"
		)
		public String toString()
		{
			return "CrlCertificateStatusChecker.CrlCertificateStatusCheckerBuilder(crlFetcher=" + crlFetcher + ", fetchIntervalSeconds=" + fetchIntervalSeconds + ", retryIntervalSeconds=" + retryIntervalSeconds + ", retryCount=" + retryCount + ", crlValiditySeconds=" + crlValiditySeconds + ", failSilentlyIfCrlExpired=" + failSilentlyIfCrlExpired + ", cacheFile=" + cacheFile + ", includedIssuer=" + includedIssuer + ", crlSignatureValidator=" + crlSignatureValidator + ")";
		}
	}
}
