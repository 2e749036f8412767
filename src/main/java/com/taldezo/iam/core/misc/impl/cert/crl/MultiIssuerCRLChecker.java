/*
 * Decides whether an X.509 certificate is revoked by reading its CRL distribution points and
 * checking it against the first CRL that is present, unexpired and correctly signed.
 * initializeConfig must run before any check: it builds a Guava loading cache keyed by CRL
 * location, prefetches the eager URLs into it, and builds the signature validator from the
 * optional keystore. A check flows from isRevoked through getActualCRL to the cache. The cache's
 * CRLCacheLoader fetches through the configured CRLObtainer, synchronously on a miss and on one
 * background thread on refresh. Certificates without distribution points go to the fallback
 * checker.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.core.misc.util.crypto.keystore.KeystoreConfig;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;
import com.taldezo.iam.security.certificate.CertificateStatusCheckerException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.Builder;

/**
 * Verifies a certificate against it's CRL distribution point. The Location which obtains the CRL is configurable via {@link
 * CRLObtainer CRL obtainer}.
 *
 * <p>If no CRL distribution point extension is available the {@link #fallbackChecker} is used to check the certificate.
 *
 * <p>Otherwise the configured {@link #crlObtainer} recovers the CRL from the specified location, and the certificate is verified against the CRL.
 *
 * <p>As long as the CRL is not expired it is cached to speed up future requests.
 */
@Plugin(description = "Uses the CRL distribution point extension of the certificate to determine which CRL to use. If a "
        + "certificate does not provide the CRL distribution point extension, the fallbackChecker is used to check the "
        + "certificate. Otherwise the CRL is obtained by the CRL obtainer and used to check the certificate. As long as "
        + "the CRL is not expired, the CRL is cached in memory.", displayName = "CRL Distribution Point Extension CRL Checker")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Advanced Settings"})
public class MultiIssuerCRLChecker implements CertificateStatusChecker {

    private static final ELogger LOG = ELoggerFactory.getLogger(MultiIssuerCRLChecker.class);
    static final String CRL_DISTRIBUTION_POINT_EXTENSION_CRL_CHECKER = "CRL Distribution Point Extension CRL Checker";

    // Source of every CRL the cache loads or reloads; load and reload both pass it the
    // distribution point location exactly as the certificate lists it.
    @PluginProperty(
            description = "Accesses newer versions of the CRL.",
            optional = true,
            defaultValue = MultiIssuerConfigurableHTTPCrlObtainer.class,
            displayName = "CRL Obtainer")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private CRLObtainer crlObtainer;

    // Decides alone for certificates whose crlList is empty, receiving the unwrapped
    // X509Certificate; its answer is returned unchanged.
    @PluginProperty(
            description = "This checker is used when the CRL distribution point extension is not available"
                    + " on the certificate.",
            optional = true,
            defaultValue = AlwaysRevokedStatusChecker.class)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private CertificateStatusChecker fallbackChecker;

    // Must be non-null when initializeCrlCache runs, because every entry is fetched there; a
    // checked exception from the obtainer then surfaces as ExecutionException from initialization.
    @StringListProperty(
            description = "The CRLs located at these URLs are downloaded upon startup of Airlock IAM."
                    + " Otherwise a CRL is downloaded once the first certificate check uses the CRL, "
                    + "which can cause delays during the check.",
            optional = true,
            exampleElements = "http://crl.quovadisglobal.com/qvrca.crl",
            displayName = "Eagerly Loaded URLs")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<String> eagerlyLoadedURLs;

    // When null, loadKeyStore builds no validator and CRL signatures are not checked at all.
    @PluginProperty(
            description = "The keystore containing the CA certificate to verify the signature of the CRL.",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private KeystoreConfig keystoreConfig;

    // Wraps each incoming certificate so its distribution points can be read; it is used on every
    // isRevoked call with a non-null certificate.
    @PluginProperty(
            description = "Creates a friendly representation of the X509 Certificate. Normally, the default plugin should "
                    + "be used.",
            optional = true,
            defaultValue = X509FactoryConfig.class)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private MedusaX509Factory factory;

    // Passed to refreshAfterWrite in minutes, and Guava rejects a non-positive duration, so it
    // must be at least 1: leaving it at 0, as the no-arg constructor and an unset builder field
    // do, makes createCache throw IllegalArgumentException.
    @IntegerProperty(
            description = "Defines the interval in minutes in which the internal cache is checked for expired CRLs,"
                    + " which are then updated asynchronously. Note that this has option has no security consequences,"
                    + " since an expired CRL is also updated before a check. However, this might cause delays.",
            minValue = 1,
            optional = true,
            defaultValue = 1,
            exampleValues = 1,
            displayName = "CRL Cache")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int cacheRefreshInterval;

    // Values are Optional because a Guava cache cannot hold null, so a location whose CRL could
    // not be obtained is cached as empty until its next refresh.
    @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    private LoadingCache<String, Optional<MedusaX509CRL>> crlCache;

    // Null means every CRL signature is accepted; set by loadKeyStore or, in tests, by
    // setCrlSignatureValidator.
    @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    private CrlSignatureValidator crlSignatureValidator;

    /** Initialize the config. */
    @AfterConfigActivation
    void initializeConfig() throws ExecutionException {
        // Prefetching does not need the validator, because signatures are only checked when a CRL
        // is used; since loadKeyStore runs here, a validator set through setCrlSignatureValidator
        // before this call is replaced.
        initializeCrlCache();
        loadKeyStore();
    }

    /**
     * Used by the tests to set the signature validator.
     *
     * @param crlSignatureValidator to be used for the test
     * @return this
     */
    @VisibleForTesting
    MultiIssuerCRLChecker setCrlSignatureValidator(CrlSignatureValidator crlSignatureValidator) {
        this.crlSignatureValidator = crlSignatureValidator;
        return this;
    }

    /**
     * Creates the cache, and eagerly initialize the CRLs of the eagerly loaded URLs.
     *
     * <p>This method is made accessible for the tests.
     *
     * @throws ExecutionException during getting the crl
     */
    @VisibleForTesting
    void initializeCrlCache() throws ExecutionException {
        // Replaces any existing cache, discarding all cached CRLs, before prefetching into the new
        // one.
        crlCache = createCache();
        prefetchEagerUrls();
    }

    private void loadKeyStore() {
        // Yields null when keystoreConfig is null; otherwise the loaded key store backs a new
        // validator.
        crlSignatureValidator =
                Optional.ofNullable(keystoreConfig)
                        .map(KeystoreConfig::loadKeystore)
                        .map(keyStore -> new CrlSignatureValidator(keyStore))
                        .orElse(null);
    }

    /**
     * Creates cache which loads CRLs synchronously if they're not present in the cache, and asynchronously once they are
     * expired.
     */
    private LoadingCache<String, Optional<MedusaX509CRL>> createCache() {
        // Entries older than the interval are not evicted: the next get on one calls
        // CRLCacheLoader.reload and, while that runs, still returns the old value.
        return CacheBuilder.newBuilder()
                .refreshAfterWrite(cacheRefreshInterval, TimeUnit.MINUTES)
                .build(new CRLCacheLoader());
    }

    private void prefetchEagerUrls() throws ExecutionException {
        // Each get loads synchronously on a miss, so initialization waits for every listed CRL; a
        // duplicate URL is a cache hit and is not fetched twice.
        for (String prefetchURL : eagerlyLoadedURLs) {
            crlCache.get(prefetchURL);
        }
    }

    @Override
    public boolean isRevoked(X509Certificate certificate) throws CertificateStatusCheckerException {
        // A null certificate counts as revoked.
        if (certificate == null) {
            LOG.debug("Received null certificate");
            return true;
        }

        return isRevoked(factory.createCertificate(certificate));
    }

    private boolean isRevoked(MedusaX509Certificate certificate) throws CertificateStatusCheckerException {
        // Locations are tried in the certificate's order, and the first usable CRL decides the
        // result.
        final List<String> crlLocations = certificate.crlList();
        if (crlLocations.isEmpty()) {
            LOG.debug("Certificate has no crl distribution points, hence use default status checker");
            return fallbackChecker.isRevoked(certificate.toX509Cert());
        }

        // Example: for locations [A, B], if A yields empty and B's CRL is still expired after
        // refetching, both are skipped and true is returned; had B been fresh and validly signed,
        // B's answer would be returned.
        for (String crlLocation : crlLocations) {
            Optional<MedusaX509CRL> optionalCrl = getActualCRL(crlLocation);
            if (optionalCrl.isEmpty()) {
                LOG.info("Cannot access CRL at location " + crlLocation);
                continue;
            }

            final MedusaX509CRL crl = optionalCrl.get();
            // getActualCRL already refetched an expired entry once, so expired here means the
            // fresh copy was expired too.
            if (crl.isExpired()) {
                LOG.info("CRL at location " + crlLocation + " cannot be used because it is expired");
            } else if (!isSignatureValid(crl)) {
                LOG.warn(
                        EDefaultLogType.GENERIC_LOG_TYPE,
                        "CRL at location " + crlLocation + " cannot be used because its signature is invalid");
            } else {
                LOG.debug("Using crl at location " + crlLocation + " for check");
                return crl.isRevoked(certificate);
            }
        }
        // No location yielded a usable CRL, so the certificate is treated as revoked.
        return true;
    }

    private boolean isSignatureValid(MedusaX509CRL crl) {
        return crlSignatureValidator == null || crlSignatureValidator.isValid(crl.toX509CRL());
    }

    /**
     * Returns the cached CRL
     * for the given URL. If the CRL is expired, a new version is fetched.
     * The CRL might still be expired, e.g. if the CRL cannot be accessed.
     */
    private Optional<MedusaX509CRL> getActualCRL(String crlLocation) throws CertificateStatusCheckerException {
        // An empty result is returned as is and not invalidated, so an unreachable location stays
        // empty until a refresh reloads it.
        final Optional<MedusaX509CRL> crl = getCRLOfLocation(crlLocation);
        if (!crl.isEmpty() && crl.get().isExpired()) {
            LOG.debug("Updating CRL at location " + crlLocation + " because it is expired");
            // Invalidating makes the next get call load synchronously instead of returning the
            // stale value; the refetched CRL is returned even if still expired, and isRevoked then
            // skips it.
            crlCache.invalidate(crlLocation);
            return getCRLOfLocation(crlLocation);
        } else {
            return crl;
        }
    }

    private Optional<MedusaX509CRL> getCRLOfLocation(String crlLocation) throws CertificateStatusCheckerException {
        try {
            // Guava wraps a checked exception thrown while loading in ExecutionException;
            // unchecked ones arrive as UncheckedExecutionException and are not caught here.
            return crlCache.get(crlLocation);
        } catch (ExecutionException e) {
            throw new CertificateStatusCheckerException("Cannot obtain CRL", e);
        }
    }

    // Connects the cache to crlObtainer: misses load on the caller's thread, while refreshes run
    // on this loader's own pool.
    final class CRLCacheLoader extends CacheLoader<String, Optional<MedusaX509CRL>> {

        /**
         * A single thread, so background refreshes for all locations run one after another.
         */
        private final ListeningExecutorService pool = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1));

        @Override
        public Optional<MedusaX509CRL> load(String url) {
            // Must return a non-null Optional, since Guava rejects a null load result.
            return crlObtainer.obtain(url);
        }

        /**
         * Directly returns {@code oldValue} if no update is available, otherwise obtains the CRL asynchronously.
         */
        @Override
        public ListenableFuture<Optional<MedusaX509CRL>> reload(String url, final Optional<MedusaX509CRL> oldValue) {
            // An empty entry, or one whose CRL reports an update, is refetched in the background;
            // otherwise the old value is kept as the refreshed value, its write time restarts, and
            // it is reconsidered after another interval.
            if (!oldValue.isPresent() || oldValue.get().isUpdateAvailable()) {
                return pool.submit(() -> crlObtainer.obtain(url));
            } else {
                return Futures.immediateFuture(oldValue);
            }
        }
    }

    /** This interface describes a class which downloads a CRL from an URL. */
    public interface CRLObtainer {
        /**
         * Downloads a CRL from an URL.
         *
         * @param url is the download location of the CRL
         * @return CRL or empty if the download failed
         */
        Optional<MedusaX509CRL> obtain(String url);
    }

    /** Medusa{@link X509Certificate}. */
    public interface MedusaX509Certificate {
        /**
         * Extracts a list of locations from which the CRL for this {@link X509Certificate} can be downloaded.
         *
         * @return list of CRL download locations, or empty list if no CRL is available.
         */
        List<String> crlList();

        /** @return the corresponding X509Certificate object */
        X509Certificate toX509Cert();
    }

    /** Medusa{@link X509CRL}. */
    public interface MedusaX509CRL extends Serializable {
        /**
         * Checks if the given certificate is revoked.
         *
         * @param certificate to be checked
         * @return true if the certificate is revoked
         */
        boolean isRevoked(MedusaX509Certificate certificate);

        /**
         * Checks whether an updated CRL is available. A new CRL may become available before its current CRL expires.
         *
         * @return True if an updated CRL is available
         */
        boolean isUpdateAvailable();

        /**
         * Checks if the CRL is expired or not. A CRL is expired if its nextUpdate header date is in the past.
         * @return true if this API determines that the CRL is expired; otherwise returns false.
         */
        boolean isExpired();

        /**
         * Returns the x509 representation of this object.
         *
         * @return x509 CRL
         */
        X509CRL toX509CRL();
    }

    // All fields stay null or zero until assigned, and initializeConfig needs them set first.
    public MultiIssuerCRLChecker() {}

    // Fields the builder leaves unset are null, and cacheRefreshInterval is 0.
    @Builder
    public MultiIssuerCRLChecker(
            CRLObtainer crlObtainer,
            CertificateStatusChecker fallbackChecker,
            List<String> eagerlyLoadedURLs,
            KeystoreConfig keystoreConfig,
            MedusaX509Factory factory,
            int cacheRefreshInterval) {
        this.crlObtainer = crlObtainer;
        this.fallbackChecker = fallbackChecker;
        this.eagerlyLoadedURLs = eagerlyLoadedURLs;
        this.keystoreConfig = keystoreConfig;
        this.factory = factory;
        this.cacheRefreshInterval = cacheRefreshInterval;
    }

    /**
     * Sets the list of eagerly loaded CRL urls. Only used in tests.
     *
     * @param eagerlyLoadedURLs to be eagerly loaded
     */
    @VisibleForTesting
    void setEagerlyLoadedURLs(List<String> eagerlyLoadedURLs) {
        // Rejects null with NullPointerException so that prefetchEagerUrls can iterate the list.
        this.eagerlyLoadedURLs = Preconditions.checkNotNull(eagerlyLoadedURLs);
    }

    // Turns raw certificates and CRLs into the wrapper types the checker works with; only
    // createCertificate is called in this class.
    public interface MedusaX509Factory {

        MedusaX509Certificate createCertificate(X509Certificate certificate);

        MedusaX509CRL createCRL(X509CRL x509CRL);
    }
}
