/*
 * Creates a presenter and its view by reflection, then binds the service to the presenter. The
 * presenter class needs a public no-argument constructor, and its view class needs a public
 * constructor taking exactly that presenter class. Any reflection failure becomes an
 * IllegalArgumentException that carries the cause.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter;

import com.taldezo.iam.servicecontainer.app.application.configuration.Service;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view.GenericServiceView;

import java.io.Serializable;
import java.lang.reflect.Constructor;

public final class ServicePresenterFactory implements Serializable {
	private ServicePresenterFactory() {
	}

	public static ServicePresenter<?, ?> create(Class<? extends ServicePresenter<?, ?>> servicePresenterClass,
			Service service) {
		String errorMessage = "Could not create ServicePresenter " + servicePresenterClass;
		try {
			ServicePresenter<?, ?> servicePresenter = servicePresenterClass.getConstructor().newInstance();
			// getConstructor matches parameter types exactly, so a view constructor declared for a
			// superclass of the presenter is not found.
			Constructor<? extends GenericServiceView> declaredConstructor = servicePresenter.getViewClass()
					.getConstructor(servicePresenterClass);
			GenericServiceView medusaView = declaredConstructor.newInstance(servicePresenter);
			return bindServiceAndViewToServicePresenter(servicePresenter, medusaView, service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(errorMessage, e);
		}
	}

	private static ServicePresenter<?, ?> bindServiceAndViewToServicePresenter(
			ServicePresenter<?, ?> servicePresenter, GenericServiceView medusaView, Service service) {
		// The wildcard types block direct setter calls; the cast is unchecked, so a mismatched
		// view or service type is not caught here.
		@SuppressWarnings("unchecked")
		ServicePresenter<GenericServiceView, Service> presenter =
				(ServicePresenter<GenericServiceView, Service>) servicePresenter;
		presenter.setView(medusaView);
		presenter.setService(service);
		return servicePresenter;
	}
}
