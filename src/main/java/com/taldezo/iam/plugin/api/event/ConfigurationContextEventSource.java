/*
 * Interface for event sources that can name the configuration context in which an event happened.
 */
package com.taldezo.iam.plugin.api.event;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;

/**
 * An event source that knows the configuration context in which the event happened.
 */
public interface ConfigurationContextEventSource {

	/**
	 * The context in which the event happened.
	 */
	ConfigurationContext configurationContext();
}
