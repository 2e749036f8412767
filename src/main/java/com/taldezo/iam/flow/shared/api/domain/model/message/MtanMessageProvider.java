package com.taldezo.iam.flow.shared.api.domain.model.message;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.message.MtanMessageProviderConfig;

/**
 * Provides the messages used in mTAN emails and SMS messages.
 */
@LogicForConfig(MtanMessageProviderConfig.class)
public interface MtanMessageProvider {

	/**
	 * Takes no arguments, so the returned text has no value inserted by this call.
	 */
	String generateMtanMessage();

}
