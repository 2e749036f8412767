package com.taldezo.iam.core.misc.plugin.config.activation;

/**
 * Informs other cluster members about the activation status
 */
public interface ConfigActivationMessenger {

    /**
     * ConfigActivationTask calls this first, then activationFailed or activationSuccessful.
     */
    void activationStarted();

    void activationFailed(String message);

    void activationSuccessful();
}
