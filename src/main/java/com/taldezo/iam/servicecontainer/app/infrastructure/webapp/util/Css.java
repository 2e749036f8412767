/*
 * Supplies the CSS class names that the web views attach to Vaadin components, each through
 * toString.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util;

import com.taldezo.iam.core.misc.util.locale.LocaleUtil;

public enum Css {
	// @formatter:off
	SC_HEADERUI,
	SC_TITLE,
	SC_TREE,
	SC_GENERIC_STATUS,
	SC_GENERIC_SERVICE_VIEW,
	SC_H1,
	SC_TASK,
	SC_LEFT_RIGHT_MARGIN,
	SC_TASK_BODY,
	SC_SMALL_MARGIN_BOTTOM,
	SC_NOTIFICATION_WARNING;
	// @formatter:on

	private final String stringRepresentation;

	private Css() {
		// Built once per constant: SC_GENERIC_STATUS lowercases to sc_generic_status, then
		// underscores become hyphens and the prefix gives a-sc-generic-status.
		this.stringRepresentation = "a-" + name().toLowerCase(LocaleUtil.getForSystemStrings()).replace("_", "-");
	}

	@Override
	public String toString() {
		return this.stringRepresentation;
	}

}
