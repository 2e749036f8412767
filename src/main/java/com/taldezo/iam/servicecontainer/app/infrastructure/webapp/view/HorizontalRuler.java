/*
 * A Label styled as a full-width horizontal rule, its look set by the style name passed in.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Label;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class HorizontalRuler extends Label {

	/**
	 * Creates a horizontal ruler with the given CSS style name.
	 */
	@SuppressWarnings("squid:S1699")
	@SuppressFBWarnings(value="MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
	public HorizontalRuler(final String style) {
		setWidth(100, Sizeable.Unit.PERCENTAGE);
		setStyleName(style);
		// setSizeFull keeps the width at 100% and also makes the height 100%.
		setSizeFull();
	}

}
