/*
 * Holds shared constants for the theme logo and for the FontAwesome icons used for login warnings,
 * service start, stop and stopping states, task expand and collapse, and task outcome; the private
 * constructor blocks instantiation.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.ThemeResource;

/**
 * Central class for GUI resources.
 */
public final class GuiResources {

	private GuiResources() {
		// Nothing to do.
	}

	/**
	 * The path is resolved against the active Vaadin theme's folder.
	 */
	public static final ThemeResource AIRLOCK_IAM_LOGO = new ThemeResource("img/iam-logo.svg");

	public static final FontAwesome ICON_LOGIN_WARNING = FontAwesome.EXCLAMATION_TRIANGLE;

	public static final FontAwesome ICON_SERVICE_START = FontAwesome.PLAY;

	public static final FontAwesome ICON_SERVICE_STOP = FontAwesome.STOP;

	public static final FontAwesome ICON_SERVICE_STOPPING = FontAwesome.CLOCK_O;

	public static final FontAwesome ICON_TASK_EXPAND = FontAwesome.CHEVRON_RIGHT;

	public static final FontAwesome ICON_TASK_COMPRESS = FontAwesome.CHEVRON_DOWN;

	public static final FontAwesome ICON_TASK_SUCCESS = FontAwesome.CHECK_CIRCLE;

	public static final FontAwesome ICON_TASK_FAILED = FontAwesome.TIMES_CIRCLE;

}
