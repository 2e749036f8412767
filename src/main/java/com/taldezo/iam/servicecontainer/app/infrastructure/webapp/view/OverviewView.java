/*
 * Builds an overview page: a title label above a two-column table of container statistics read
 * from the presenter. The constructor lays out the page once and adds one row per translation key.
 * Afterwards the background UI updater calls update, which reads every presenter value again and
 * overwrites those same rows inside the UI's access lock. For that reason the keys used in
 * initStatisticsTable and updateStatisticsTable are kept identical.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view;

import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.OverviewPresenter;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.Css;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.ServiceContainerVaadinTranslator;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.TranslatedKeyValueTable;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

public class OverviewView extends CustomComponent {

	/**
	 * Source of every displayed value; it is queried again on each refresh rather than cached
	 * here.
	 */
	private final OverviewPresenter overviewPresenter;

	/**
	 * Assigned in init before initStatisticsTable runs, since both fill methods dereference it.
	 */
	private TranslatedKeyValueTable<String, String> statisticsTable;

	public OverviewView(OverviewPresenter overviewPresenter) {
		this.overviewPresenter = overviewPresenter;
		init();
	}

	private void init() {
		VerticalLayout layout = new VerticalLayout();
		layout.addStyleName(Css.SC_GENERIC_SERVICE_VIEW.toString());
		layout.setSpacing(false);
		Label title = new Label(ServiceContainerVaadinTranslator.translate("overview.title"));
		title.addStyleName(Css.SC_H1.toString());
		layout.addComponent(title);

		VerticalLayout innerLayout = new VerticalLayout();
		innerLayout.setSpacing(false);
		innerLayout.setMargin(false);
		layout.addComponent(innerLayout);

		statisticsTable = TranslatedKeyValueTable.buildTable();
		innerLayout.addComponent(statisticsTable);
		// Rows are filled after the table is created and placed in the layout; each presenter
		// getter is called once here.
		initStatisticsTable();
		statisticsTable.setStyleName("sc-generic-table");

		setCompositionRoot(layout);
	}

	private void initStatisticsTable() {
		statisticsTable.addKeyValuePair("overview.service-container-uptime", overviewPresenter.getServerUptime());
		statisticsTable.addKeyValuePair("overview.loaded-services", overviewPresenter.getNumberOfLoadedServices());
		statisticsTable.addKeyValuePair("overview.running-services", overviewPresenter.getNumberOfRunningServices());
		statisticsTable.addKeyValuePair("overview.total-memory", overviewPresenter.getTotalMemory());
		statisticsTable.addKeyValuePair("overview.used-memory", overviewPresenter.getUsedMemory());
		statisticsTable.addKeyValuePair("overview.free-memory", overviewPresenter.getFreeMemory());
		statisticsTable.addKeyValuePair("overview.number-of-total-threads", overviewPresenter.getNumberOfThreads());
		statisticsTable.addKeyValuePair("overview.number-of-idle-threads", overviewPresenter.getNumberOfSleepingThreads());
		statisticsTable.addKeyValuePair("overview.number-of-busy-threads", overviewPresenter.getNumberOfWorkingThreads());
	}

	/**
	 * Mirrors initStatisticsTable row for row; a key added there but left out here is never
	 * touched again by this method.
	 */
	private void updateStatisticsTable() {
		statisticsTable.update("overview.service-container-uptime", overviewPresenter.getServerUptime());
		statisticsTable.update("overview.loaded-services", overviewPresenter.getNumberOfLoadedServices());
		statisticsTable.update("overview.running-services", overviewPresenter.getNumberOfRunningServices());
		statisticsTable.update("overview.total-memory", overviewPresenter.getTotalMemory());
		statisticsTable.update("overview.used-memory", overviewPresenter.getUsedMemory());
		statisticsTable.update("overview.free-memory", overviewPresenter.getFreeMemory());
		statisticsTable.update("overview.number-of-total-threads", overviewPresenter.getNumberOfThreads());
		statisticsTable.update("overview.number-of-idle-threads", overviewPresenter.getNumberOfSleepingThreads());
		statisticsTable.update("overview.number-of-busy-threads", overviewPresenter.getNumberOfWorkingThreads());
	}

	/**
	 * Update the statistics table of the overview page.
	 */
	public void update(ServiceContainerUI serviceContainerUI) {
		// A detached UI is skipped. access() runs the refresh under the session lock because this
		// is reached from the background updater thread, not from a request thread.
		if (serviceContainerUI.isAttached()) {
			serviceContainerUI.access(this::updateStatisticsTable);
		}
	}

}
