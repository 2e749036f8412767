/*
 * Supplies one allowed instance-digest algorithm for the digest verification config to collect.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.digest.HttpInstanceDigestAlgorithm;

public interface HttpInstanceDigestAlgorithmConfig {

    HttpInstanceDigestAlgorithm algorithm();
}
