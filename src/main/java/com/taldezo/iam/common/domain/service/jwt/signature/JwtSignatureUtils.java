/*
 * Registers the BouncyCastle security provider with the JVM the first time it is needed.
 */
package com.taldezo.iam.common.domain.service.jwt.signature;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton;

import java.security.Security;

public final class JwtSignatureUtils {

    private static final ELogger LOG = ELoggerFactory.getLogger(JwtSignatureUtils.class);

    private JwtSignatureUtils() {
    }

    public static void addBouncyCastleSecurityProviderIfAbsent() {
        // The lookup by provider name means repeated calls add the provider at most once.
        if (Security.getProvider(BouncyCastleProviderSingleton.getInstance().getName()) == null) {
            LOG.debug("BouncyCastleProvider not present, adding provider...");
            Security.addProvider(BouncyCastleProviderSingleton.getInstance());
        }
    }
}
