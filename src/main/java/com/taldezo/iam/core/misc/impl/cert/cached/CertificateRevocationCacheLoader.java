/*
 * Guava loader that fills cache misses by asking the configured checker about the certificate held
 * in the key. Debug logging shows the serial number in hexadecimal and the checker's class name,
 * so each load can be told apart from a cache hit.
 */
package com.taldezo.iam.core.misc.impl.cert.cached;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;
import com.taldezo.iam.security.certificate.CertificateStatusCheckerException;
import com.google.common.cache.CacheLoader;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
final class CertificateRevocationCacheLoader extends CacheLoader<CertificateRevocationCacheKey, Boolean> {

    private static final ELogger LOG = ELoggerFactory.getLogger(CertificateRevocationCacheLoader.class);

    private final CertificateStatusChecker statusChecker;

    @Override
    public Boolean load(CertificateRevocationCacheKey key) throws CertificateStatusCheckerException {
        // The guard avoids building the message string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Loading status for SN: " + LogUtil.quote(key.serialNumber().toString(16)) +
                    " with " + LogUtil.quote(statusChecker.getClass().getSimpleName()));
        }
        // An exception thrown here is wrapped by Guava and unwrapped again by
        // CachingCertificateStatusChecker.isRevoked.
        return statusChecker.isRevoked(key.certificate());
    }
}
