/*
 * Presenter for any service without its own presenter class; it adds nothing beyond the base class
 * and pairs with GenericServiceView.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter;

import com.taldezo.iam.servicecontainer.app.application.configuration.Service;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view.GenericServiceView;

public class GenericServicePresenter extends ServicePresenter<GenericServiceView, Service> {
	@Override
	public Class<GenericServiceView> getViewClass() {
		return GenericServiceView.class;
	}
}
