package com.taldezo.iam.plugin.configeditor.util.shortcuts;

import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.vaadin.event.ShortcutAction;

/**
 * A base class for short cut actions.<br>
 * Encapsulates the require data to execute an action.<br>
 */
public abstract class AbstractShortCutAction extends ShortcutAction implements IShortCutAction {

	/**
	 * Kept so subclasses can reach the UI toggles from execute().
	 */
	private final ConfigEditorApplication app;

	/**
	 *
	 * @param app
	 *            Vaadin application of the short cut action is registered into.
	 * @param caption
	 *            Caption of the short cut.
	 * @param keyCode
	 *            Key id for the short cut.
	 * @param modifiers
	 *            Modifier keys for the short cut. An array that uses values from ModifierKey.
	 */
	public AbstractShortCutAction(ConfigEditorApplication app, String caption, int keyCode, int[] modifiers) {
		// The caption is whatever subclasses pass, here an identifier rather than the key text
		// shown to users.
		super(caption, keyCode, modifiers);
		this.app = app;
	}

	public ConfigEditorApplication getApplication() { return app; }
}
