package com.taldezo.iam.plugin.configeditor.util.shortcuts;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;

/**
 * 
 * Helper class to register shortcuts to components.<br>
 * When constructing instances of this class the shortutcut actions can be passed that will be registered then for the
 * specific component.
 * 
 * 
 */
public class ShortCutHandler implements Action.Handler {

	private final ShortcutAction[] actions;

	/**
	 * 
	 * @param actions
	 *            Actions to register to the respective component.
	 */
	public ShortCutHandler(ShortcutAction[] actions) {
		// Copied so later changes to the caller's array don't change the registered set; a null
		// array throws.
		this.actions = actions.clone();
	}

	@Override
	public Action[] getActions(Object target, Object sender) {
		return this.actions;
	}

	@Override
	public void handleAction(Action action, Object sender, Object target) {
		// Actions not registered here, or not implementing IShortCutAction, are ignored without
		// error.
		if (isRegisteredAction(action) && action instanceof IShortCutAction) {
			((IShortCutAction) action).execute();
		}

	}

	private boolean isRegisteredAction(Action action) {
		for (Action registeredAction : this.actions) {
			if (registeredAction.equals(action)) { return true; }
		}
		return false;
	}

}
