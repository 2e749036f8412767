package com.taldezo.iam.plugin.configeditor.util.shortcuts;

import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.vaadin.event.ShortcutAction;

/**
 * Encapsulates the shortcut action to hide/show the selector tabsheet of the application.
 * 
 * 
 */
public class ShortCutActionViewTabSheet extends AbstractShortCutAction {
	/**
	 * Display text only; keep it in step with key S and the modifiers passed below.
	 */
	public static final String TABSHEET_SHORTCUT_CAPTION = "ALT + CTRL + S";

	/**
	 * 
	 * @param app
	 *            The application reference the shortcut action belongs to.
	 */
	public ShortCutActionViewTabSheet(ConfigEditorApplication app) {
		super(app, "HIDE_SHOW_VIEW_TABSHEET", ShortcutAction.KeyCode.S, new int[] { ShortcutAction.ModifierKey.ALT,
				ShortcutAction.ModifierKey.CTRL });
	}

	@Override
	public void execute() {
		// Toggles, so a second press restores the tab sheet.
		getApplication().getUiToggles().toggleTabsheet();
	}

}
