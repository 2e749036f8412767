/*
 * Extends the generic service page with a table of RADIUS packet counters. init puts the
 * superclass layout on top and nests the counter table below it in two layouts: one adds top and
 * bottom margins, the other adds left and right margins. update first lets the superclass refresh
 * its part, then, while the UI is still attached, queues a refresh of the four counters through
 * the UI's access lock.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view;

import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.RadiusServicePresenter;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.TranslatedKeyValueTable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.VerticalLayout;

public class RadiusView extends GenericServiceView {

	/**
	 * Kept with its concrete type so the RADIUS counter getters are reachable; the same object is
	 * also handed to the superclass constructor.
	 */
	private final RadiusServicePresenter legacyRadiusServicePresenter;

	private TranslatedKeyValueTable<String, Long> packetsTable;

	public RadiusView(RadiusServicePresenter newLegacyRadiusServicePresenter) {
		super(newLegacyRadiusServicePresenter);
		legacyRadiusServicePresenter = newLegacyRadiusServicePresenter;
	}

	@Override
	public void init() {
		VerticalLayout layout = new VerticalLayout();
		layout.setSpacing(false);
		layout.setMargin(false);
		// The generic service section comes first, so the counters render below it.
		layout.addComponent(super.getLayout());

		VerticalLayout detailedLayout = new VerticalLayout();
		detailedLayout.setSpacing(false);
		// MarginInfo arguments run top, right, bottom, left, so this layout gets only vertical
		// margins.
		detailedLayout.setMargin(new MarginInfo(true, false, true, false));
		layout.addComponent(detailedLayout);

		VerticalLayout innerLayout = new VerticalLayout();
		innerLayout.setSpacing(false);
		innerLayout.setMargin(new MarginInfo(false, true, false, true));
		detailedLayout.addComponent(innerLayout);

		packetsTable = TranslatedKeyValueTable.buildTable();
		innerLayout.addComponent(packetsTable);

		initPacketsTable();
		setCompositionRoot(layout);
	}

	private void initPacketsTable() {
		packetsTable.addKeyValuePair("legacyradiusservice.received-udp-packets", legacyRadiusServicePresenter.getNumberOfReceivedPackets());
		packetsTable.addKeyValuePair("legacyradiusservice.invalid-udp-packets", legacyRadiusServicePresenter.getNumberOfInvalidPackets());
		packetsTable.addKeyValuePair("legacyradiusservice.handled-radius-requests", legacyRadiusServicePresenter.getNumberOfHandledPackets());
		// The ignored-requests row is filled from the retransmitted-request count, and
		// updatePacketsTable uses the same pairing.
		packetsTable.addKeyValuePair("legacyradiusservice.ignored-radius-requests", legacyRadiusServicePresenter.getNumberOfRetransmittedRequests());
	}

	private void updatePacketsTable() {
		packetsTable.update("legacyradiusservice.received-udp-packets", Long.toString(legacyRadiusServicePresenter.getNumberOfReceivedPackets()));
		packetsTable.update("legacyradiusservice.invalid-udp-packets", Long.toString(legacyRadiusServicePresenter.getNumberOfInvalidPackets()));
		packetsTable.update("legacyradiusservice.handled-radius-requests", Long.toString(legacyRadiusServicePresenter.getNumberOfHandledPackets()));
		packetsTable.update("legacyradiusservice.ignored-radius-requests", Long.toString(legacyRadiusServicePresenter.getNumberOfRetransmittedRequests()));
	}

	@Override
	public void update(ServiceContainerUI serviceContainerUI) {
		// The superclass refresh runs before the counter refresh is queued.
		super.update(serviceContainerUI);
		if (serviceContainerUI.isAttached()) {
			serviceContainerUI.access(this::updatePacketsTable);
		}
	}

}
