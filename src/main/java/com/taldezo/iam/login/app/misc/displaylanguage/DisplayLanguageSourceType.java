/*
 * Ranks where a display language came from; in DisplayLanguage.determine a candidate replaces the
 * current choice, which starts at DEFAULT_LANGUAGE (10), only when its priority is equal or
 * higher.
 */
package com.taldezo.iam.login.app.misc.displaylanguage;

public enum DisplayLanguageSourceType {

	EXPLICIT_OVERRIDE(110),
	UNSPECIFIED(30),
	BROWSER_LANGUAGE(20),
	DEFAULT_LANGUAGE(10),
	INITIAL(0);

	private final int priority;

	private DisplayLanguageSourceType(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}
}
