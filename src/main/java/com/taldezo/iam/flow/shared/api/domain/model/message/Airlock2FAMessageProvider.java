package com.taldezo.iam.flow.shared.api.domain.model.message;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.message.Airlock2FAMessageProviderConfig;

/**
 * Provides messages for secondary authentication via the Airlock 2FA app.
 */
@LogicForConfig(Airlock2FAMessageProviderConfig.class)
public interface Airlock2FAMessageProvider {

	/**
	 * Building the message can fail, and that failure is a checked exception, so every caller must
	 * handle it.
	 */
	Airlock2FAMessage generateAirlock2FAMessage() throws Airlock2FAMessageProviderException;

}
