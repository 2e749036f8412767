package com.taldezo.iam.plugin.configeditor.util.shortcuts;

/**
 * The definition for a short cut action.
 *
 */
public interface IShortCutAction {
	/**
	 * Execute the short cut action.
	 */
	void execute();
}
