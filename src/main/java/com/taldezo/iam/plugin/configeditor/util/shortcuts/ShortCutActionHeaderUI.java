package com.taldezo.iam.plugin.configeditor.util.shortcuts;

import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.vaadin.event.ShortcutAction;

/**
 * Encapsulates the shortcut action to hide/show the header ui of the application.<br>
 * 
 * 
 */
public class ShortCutActionHeaderUI extends AbstractShortCutAction {
	/**
	 * Display text only; keep it in step with key D and the modifiers passed below.
	 */
	public static final String HEADER_SHORTCUT_CAPTION = "ALT + CTRL + D";

	/**
	 * 
	 * @param app
	 *            Application the shortcut is registered into.
	 */
	public ShortCutActionHeaderUI(ConfigEditorApplication app) {
		super(app, "HIDE_SHOW_HEADER_UI", ShortcutAction.KeyCode.D, new int[] { ShortcutAction.ModifierKey.ALT,
				ShortcutAction.ModifierKey.CTRL });
	}

	@Override
	public void execute() {
		// Toggles, so a second press restores the header.
		getApplication().getUiToggles().toggleHeader();
	}

}
