/*
 * Answers revocation queries from a Guava LoadingCache and asks a wrapped checker only on a miss.
 * The cache key is a CertificateRevocationCacheKey (serial number plus encoded issuer), and misses
 * go through CertificateRevocationCacheLoader to wrappedStatusChecker. initCache builds the cache
 * after configuration activation, so isRevoked called before that would dereference a null cache.
 * Entries expire a set number of minutes after being written, and the cache evicts entries once
 * its size limit is reached.
 */
package com.taldezo.iam.core.misc.impl.cert.cached;

import static com.taldezo.iam.core.misc.impl.cert.cached.CertificateRevocationCacheKey.certificateRevocationCacheKey;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;
import com.taldezo.iam.security.certificate.CertificateStatusCheckerException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Caches revocation status for another Certificate Status Checker.
 */
@Plugin(
        description = "Adds a cache for revocation status for another Certificate Status Checker. " +
                "Can be used if faster response time is needed. " +
                "The size and the lifetime of the cache entries influences the memory consumption.")
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "ClientCertificate")
@SuppressWarnings("PMD.AvoidFinalLocalVariable")
public final class CachingCertificateStatusChecker implements CertificateStatusChecker {

    /**
     * Passed to expireAfterWrite in minutes, so a loaded status is reused for up to that long;
     * with 60, a certificate revoked at the source just after its status was cached can still be
     * reported as not revoked for almost an hour.
     */
    @IntegerProperty(displayName = "Cache entry lifetime [minutes]",
            description = "Maximum lifetime of a cached revocation status in minutes.",
            minValue = 1,
            optional = true, defaultValue = 60,
            exampleValues = {30, 60, 360})
    private int cacheEntryLifetime;

    /**
     * Passed to Guava's maximumSize; with 0 nothing stays cached, so every call reaches the
     * wrapped checker.
     */
    @IntegerProperty(description = "Maximum number of cache entries.",
            minValue = 0,
            maxValue = 1000000,
            optional = true,
            defaultValue = 1000,
            exampleValues = {100, 1000, 10000})
    private int maximumCacheSize;

    @PluginProperty(description = "The wrapped Certificate Status Checker.", optional = false)
    private CertificateStatusChecker wrappedStatusChecker;

    /**
     * Assigned only by initCache, so it stays null until configuration activation has run.
     */
    @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    private LoadingCache<CertificateRevocationCacheKey, Boolean> revocationCache;

    /**
     * An instance built this way still needs initCache before isRevoked can be used.
     */
    @Builder
    public CachingCertificateStatusChecker(int cacheEntryLifetime, int maximumCacheSize,
            CertificateStatusChecker wrappedStatusChecker) {
        this.cacheEntryLifetime = cacheEntryLifetime;
        this.maximumCacheSize = maximumCacheSize;
        this.wrappedStatusChecker = wrappedStatusChecker;
    }

    @Override
    public boolean isRevoked(X509Certificate certificate) throws CertificateStatusCheckerException {
        try {
            // Two certificates with the same serial number and issuer encoding share one entry. A
            // miss runs the loader synchronously and caches its Boolean result.
            return revocationCache.get(certificateRevocationCacheKey(certificate));
        } catch (ExecutionException | UncheckedExecutionException e) {
            // The exception caught here is Guava's wrapper, so getCause passes on what the loader
            // threw, usually the wrapped checker's CertificateStatusCheckerException. Guava does
            // not cache failed loads, so the next call tries again.
            throw new CertificateStatusCheckerException("Could not load the certificate status for serial number [" +
                    certificate.getSerialNumber() + "]: ", e.getCause());
        }
    }

    @AfterConfigActivation
    void initCache() {
        this.revocationCache = CacheBuilder.newBuilder()
                .expireAfterWrite(cacheEntryLifetime, TimeUnit.MINUTES)
                .maximumSize(maximumCacheSize)
                .build(new CertificateRevocationCacheLoader(wrappedStatusChecker));

    }
}
