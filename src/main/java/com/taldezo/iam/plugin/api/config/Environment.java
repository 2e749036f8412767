/*
 * Says where configuration validation runs, and so how far the checks can go.
 */
package com.taldezo.iam.plugin.api.config;

/**
 * Where a configuration is validated: on the machine that runs it ({@link #CURRENT_VM}, so files,
 * keystores and external values can be checked) or anywhere else ({@link #GENERAL}, for example in
 * the config editor on another host, where only the configuration itself can be checked).
 */
public enum Environment {
	/**
	 * Validation on the machine that runs the configuration, so local resources can be checked.
	 */
	CURRENT_VM,
	/**
	 * Validation elsewhere, limited to the configuration itself.
	 */
	GENERAL
}
