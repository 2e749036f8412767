package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util;

import com.taldezo.iam.core.misc.util.config.Config;
import com.vaadin.server.VaadinSession;

public final class ServiceContainerVaadinTranslator {
	private ServiceContainerVaadinTranslator() {
		// only static methods
	}

	/**
	 * Translate.
	 * @param key the key
	 * @return the translated string
	 */
	public static String translate(final String key) {
		// Needs a current VaadinSession; outside a request or UI access getCurrent() is null and
		// this throws.
		return Config.getLanguageDependentResource("strings", VaadinSession.getCurrent().getLocale().getLanguage(), key,
				new Object[0]);
	}
}
