/*
 * Gives the runtime logic for a terms-of-service configuration. Deciding whether a user must
 * accept the disclaimer, and recording an acceptance, go to a storage strategy built once in the
 * constructor. The disclaimer texts and the tag are read straight from the config.
 */
package com.taldezo.iam.common.application.configuration.termsofservice;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.application.configuration.termsofservice.storage.Storage;

public class TermsOfService {

	private final TermsOfServiceConfig termsOfServiceConfig;
	private final Storage storageStrategy;

	public TermsOfService(TermsOfServiceConfig termsOfServiceConfig) {
		this.termsOfServiceConfig = termsOfServiceConfig;
		this.storageStrategy = Storage.createStorage(termsOfServiceConfig);
	}

	public boolean doesUserHaveToAcceptDisclaimer(Object userData) {
		return storageStrategy.doesUserHaveToAcceptDisclaimer(userData);
	}

	public ContextData storeAcceptedToS(ContextData contextData) {
		return storageStrategy.storeAcceptedToS(contextData);
	}

	/**
	 * Returns the text of the first entry whose language matches, ignoring case. Otherwise it
	 * returns the first non-null text seen, or null for an empty list. For entries de and en, "EN"
	 * gives the en text, while "fr" or null gives the de text.
	 */
	public String getDisclaimerText(String language) {
		String defaultText = null;
		for (DisclaimerTextConfig disclaimerText : termsOfServiceConfig.getDisclaimerTexts()) {
			if (defaultText == null) {
				defaultText = disclaimerText.getText();
			}
			if (disclaimerText.getLanguage().equalsIgnoreCase(language)) {
				return disclaimerText.getText();
			}
		}
		return defaultText;
	}

	public String getTag() {
		return termsOfServiceConfig.getTag();
	}
}
