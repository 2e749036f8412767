package com.taldezo.iam.servicecontainer.app.application.configuration.task.xmlimporter;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

/**
 * Exception indicating that the import of XML files is to be aborted. Contains the reason for this.
 */
public class XmlFileImportAbort extends FailureException {
	/**
	 * The reason becomes the exception message. ABORT fills it with the context key and the login
	 * name.
	 */
	public XmlFileImportAbort(String reason) {
		super(reason);
	}
}
