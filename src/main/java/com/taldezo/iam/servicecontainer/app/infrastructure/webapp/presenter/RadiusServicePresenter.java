/*
 * Exposes a RADIUS service's packet counters to its RadiusView. Each getter reads the live count
 * from the bound service, so values can change between calls.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter;

import com.taldezo.iam.servicecontainer.app.application.configuration.radius.RadiusServiceConfigBase;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view.RadiusView;

/**
 * RadiusServicePresenter is responsible for loading data from the application model and transforming it to
 * something the view can correctly present.
 */
public final class RadiusServicePresenter extends ServicePresenter<RadiusView, RadiusServiceConfigBase> {
	@Override
	public Class<RadiusView> getViewClass() {
		return RadiusView.class;
	}

	/**
	 * getService is null until the factory binds a service, so these getters work only on
	 * presenters created through ServicePresenterFactory.
	 */
	public long getNumberOfReceivedPackets() {
		return getService().numberOfReceivedPackets();
	}

	public long getNumberOfHandledPackets() {
		return getService().numberOfHandledPackets();
	}

	public long getNumberOfInvalidPackets() {
		return getService().numberOfInvalidPackets();
	}

	public long getNumberOfRetransmittedRequests() {
		return getService().numberOfRetransmittedRequests();
	}
}
