/*
 * First stage of keystore validation; loading the store yields the view used for entry lookups.
 */
package com.taldezo.iam.core.misc.plugin.config.validation;

import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;

public interface KeystoreValidatorHelper {
    OpenedKeystoreValidatorHelper validateKeystore() throws PropertyConfigurationException;
}
