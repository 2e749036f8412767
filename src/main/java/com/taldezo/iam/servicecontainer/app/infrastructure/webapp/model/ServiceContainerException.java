/*
 * Base for the web app's checked authentication errors. Each subclass names an error caption and
 * description, and callers turn a caught exception into a page through getErrorView.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.model;

import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.ErrorMessage;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view.ErrorView;
import com.vaadin.navigator.View;

public abstract class ServiceContainerException extends Exception {
	public ServiceContainerException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public ServiceContainerException(String message) {
		super(message);
	}

	/**
	 * Builds a fresh view on every call from the caption and description that the subclass
	 * chooses.
	 */
	public View getErrorView() {
		return new ErrorView(new ErrorMessage(getCaption(), getDescription()));
	}

	protected abstract ErrorMessage.ErrorCaption getCaption();

	protected abstract ErrorMessage.ErrorDescription getDescription();
}
