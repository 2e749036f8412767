/*
 * Renders one service's page: its name as a heading, a translated key-value table of name,
 * description and thread name, and a start/stop button with a status label. All data comes from
 * the ServicePresenter given to the constructor. init must run before update, because getLayout
 * creates the table, button and label that update later refreshes. update does so inside the UI's
 * access, and only while the UI is attached.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view;

import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.GenericServicePresenter;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.ServicePresenter;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.Css;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.GuiResources;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.ServiceContainerVaadinTranslator;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.TranslatedKeyValueTable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public class GenericServiceView extends CustomComponent {

	private final ServicePresenter<?, ?> servicePresenter;
	private Button startStopButton;
	private TranslatedKeyValueTable<String, String> generalInformationTable;
	private Label statusLayoutLabel;

	public GenericServiceView(ServicePresenter<?, ?> newServicePresenter) {
		servicePresenter = newServicePresenter;
	}

	/**
	 * Does the same as the other constructor; a GenericServicePresenter argument selects this
	 * overload.
	 */
	public GenericServiceView(GenericServicePresenter newServicePresenter) {
		this.servicePresenter = newServicePresenter;
	}

	public void init() {
		AbstractOrderedLayout layout = getLayout();
        setCompositionRoot(layout);
    }

	/**
	 * Protected so that subclasses can return a different layout; init installs whatever this
	 * returns as the composition root.
	 */
	protected AbstractOrderedLayout getLayout() {
		VerticalLayout layout = new VerticalLayout();
		layout.setSpacing(false);
		layout.addStyleName(Css.SC_GENERIC_SERVICE_VIEW.toString());

		Label text = new Label(servicePresenter.getName());
		text.addStyleName(Css.SC_H1.toString());
		layout.addComponent(text);

		VerticalLayout innerLayout = new VerticalLayout();
		innerLayout.setSpacing(false);
		innerLayout.setMargin(false);
		layout.addComponent(innerLayout);

		generalInformationTable = TranslatedKeyValueTable.buildTable();
		innerLayout.addComponent(generalInformationTable);
		fillGeneralInformation();
		generalInformationTable.setStyleName("sc-generic-table");

		innerLayout.addComponent(new HorizontalRuler("sc-hr-with-margin"));

		HorizontalLayout statusLayout = new HorizontalLayout();
		statusLayout.setSpacing(false);
		statusLayout.addStyleName(Css.SC_GENERIC_STATUS.toString());
		innerLayout.addComponent(statusLayout);

		// Disabling the button right after startStop blocks repeated clicks until a later
		// updateStatus enables it again for the running or stopped state.
		startStopButton = new Button("", (Button.ClickListener & Serializable) event -> {
			GenericServiceView.this.servicePresenter.startStop();
			startStopButton.setEnabled(false);
		});
		statusLayout.addComponent(startStopButton);
		startStopButton.addStyleName("borderless");

		// updateStatus overwrites this initial text before the layout is returned.
		statusLayoutLabel = new Label("test");
		statusLayout.addComponent(statusLayoutLabel);
		statusLayout.setComponentAlignment(statusLayoutLabel, Alignment.MIDDLE_LEFT);

		updateStatus();

		return layout;
	}

	/**
	 * Three states: running and not stopping shows the stop icon; stopping shows the clock icon
	 * with the button disabled and its tooltip left unchanged; otherwise the start icon is shown.
	 * Stopping wins even when isRunning is also true.
	 */
	private void updateStatus() {
		if (servicePresenter.isRunning() && !servicePresenter.isStopping()) {
			startStopButton.setIcon(GuiResources.ICON_SERVICE_STOP);
			statusLayoutLabel.setValue(ServiceContainerVaadinTranslator.translate("genericserviceview.current-status-running"));
			startStopButton.setEnabled(true);
			startStopButton.setDescription(ServiceContainerVaadinTranslator.translate("taskschedulerservice.stop-task"));
		} else {
			if (servicePresenter.isStopping()) {
				startStopButton.setIcon(GuiResources.ICON_SERVICE_STOPPING);
				statusLayoutLabel.setValue(ServiceContainerVaadinTranslator.translate("genericserviceview.current-status-stopping"));
				startStopButton.setEnabled(false);
			} else {
				startStopButton.setIcon(GuiResources.ICON_SERVICE_START);
				statusLayoutLabel
						.setValue(ServiceContainerVaadinTranslator.translate("genericserviceview.current-status-not-running"));
				startStopButton.setEnabled(true);
				startStopButton.setDescription(ServiceContainerVaadinTranslator.translate("taskschedulerservice.start-task"));
			}
		}
	}

	/**
	 * The keys double as table item ids, so updateGeneralInformation must pass the very same
	 * strings to find the rows.
	 */
	private void fillGeneralInformation() {
		generalInformationTable.addKeyValuePair("genericserviceview.name", servicePresenter.getName());
		generalInformationTable.addKeyValuePair("genericserviceview.description", servicePresenter.getDescription());
		generalInformationTable.addKeyValuePair("genericserviceview.threadname", servicePresenter.getThreadName());
	}

	private void updateGeneralInformation() {
		generalInformationTable.update("genericserviceview.name", servicePresenter.getName());
		generalInformationTable.update("genericserviceview.description", servicePresenter.getDescription());
		generalInformationTable.update("genericserviceview.threadname", servicePresenter.getThreadName());
	}

	public void update(final ServiceContainerUI serviceContainerUI) {
		// Skipped while the UI is detached; access runs the refresh under the session lock when
		// called from another thread.
		if (serviceContainerUI.isAttached()) {
			serviceContainerUI.access( () -> {
                updateGeneralInformation();
                updateStatus();
			});
		}
	}

}
