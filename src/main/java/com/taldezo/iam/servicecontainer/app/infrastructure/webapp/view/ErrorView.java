/*
 * Shows an error message as a centered warning notification as soon as the view is constructed;
 * the view itself stays empty and enter does nothing.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view;

import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.Css;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.ErrorMessage;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.GuiResources;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.Page;
import com.vaadin.shared.Position;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

public class ErrorView extends VerticalLayout implements View {

	public ErrorView(final ErrorMessage errorMessage) {
		setSpacing(false);
        setMargin(false);

		// The final true argument enables HTML, so the <br /> renders as a line break before the
		// description.
		Notification notification = new Notification(" " + errorMessage.getCaption(),
				"<br />" + errorMessage.getDescription(), Notification.Type.WARNING_MESSAGE, true);
		// Integer.MAX_VALUE milliseconds is about 24.8 days, so the notification effectively never
		// times out on its own.
		notification.setDelayMsec(Integer.MAX_VALUE);
		notification.setPosition(Position.MIDDLE_CENTER);
		notification.setStyleName(Css.SC_NOTIFICATION_WARNING.toString());
		notification.setIcon(GuiResources.ICON_LOGIN_WARNING);
		notification.show(Page.getCurrent());

    }

	@Override
	public void enter(ViewChangeListener.ViewChangeEvent event) {
		// nothing to do here
	}

}
