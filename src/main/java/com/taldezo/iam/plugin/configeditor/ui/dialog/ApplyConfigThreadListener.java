package com.taldezo.iam.plugin.configeditor.ui.dialog;

/**
 * A listener interface whose methods are all called from an {@link ApplyConfigThread}.
 * The methods are called from that thread, so UI updates must be wrapped
 * into an access(Runnable) block.
 */
public interface ApplyConfigThreadListener {

	/**
	 * Called first, before any other method of this listener.
	 */
	void beforeApplyConfig();

	/**
	 * The configuration was written into the file and now we start waiting.
	 */
	void configurationStored();

	/**
	 * While waiting, a status line is displayed by repetitively updating it.
	 * @param message  The current status, may contain XHTML format tags
	 */
	void updateStatusMessage(String message);

	/**
	 * If applying or activating the configuration fails, display the given
	 * error info.
	 * @param message  The error description, may contain XHTML format tags
	 */
	void displayError(String message);

	/**
	 * If the activation completes without error, display a success message.
	 * @param message  The success message, may contain XHTML format tags
	 */
	void displaySuccess(String message);

	/**
	 * Called once, last, after success, errors and early returns alike.
	 */
	void afterApplyConfig();
}
