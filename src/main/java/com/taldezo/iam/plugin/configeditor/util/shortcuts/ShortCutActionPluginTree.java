package com.taldezo.iam.plugin.configeditor.util.shortcuts;

import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.vaadin.event.ShortcutAction;

/**
 * Encapsulates the shortcut action to hide/show the plugin tree of the application.<br>
 * 
 * 
 */
public class ShortCutActionPluginTree extends AbstractShortCutAction {
	/**
	 * Display text only; keep it in step with key A and the modifiers passed below.
	 */
	public static final String TREE_SHORTCUT_CAPTION = "ALT + CTRL + A";

	/**
	 * 
	 * @param app
	 *            Application the shortcut is registered into.
	 */
	public ShortCutActionPluginTree(ConfigEditorApplication app) {
		super(app, "HIDE_SHOW_PLUGIN_TREE", ShortcutAction.KeyCode.A, new int[] { ShortcutAction.ModifierKey.ALT,
				ShortcutAction.ModifierKey.CTRL });
	}

	@Override
	public void execute() {
		// Toggles, so a second press restores the tree.
		getApplication().getUiToggles().toggleTree();
	}

}
