/*
 * Supplier of fresh MessageDigest instances for one algorithm, used by
 * HttpInstanceDigestAlgorithm.
 */
package com.taldezo.iam.core.domain.model.http.digest;

import java.security.MessageDigest;

/**
 * Creates a new message digest of one algorithm per call (message digests are not thread safe).
 */
public interface MessageDigestFactory {

    MessageDigest create();
}
