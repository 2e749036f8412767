/*
 * Marker interface without methods, implemented by the state encryption configurations.
 */
package com.taldezo.iam.common.application.configuration.state;

public interface StateEncryptionConfig {}
