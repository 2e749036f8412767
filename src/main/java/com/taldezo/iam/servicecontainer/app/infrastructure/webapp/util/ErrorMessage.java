/*
 * Pairs an authentication error caption with its description, both chosen from enums of
 * translation keys and translated once when the message is built. The keys select entries in the
 * "strings" resource for the current Vaadin session's language, and ErrorView displays the
 * translated texts. Equality and hashing go by the two enum constants, not by the translated text.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util;

public class ErrorMessage {

	private String caption;
	private String description;

	/**
	 * Translation keys for the short heading; each constant's toString returns its key, not its
	 * enum name.
	 */
	public enum ErrorCaption {
		// @formatter:off
		AUTHENTICATION_FAILED_NO_TICKET_FOUND("authentication.failed-no-ticket-found"),
		AUTHENTICATION_FAILED_TICKET_ALREADY_USED("authentication.failed-ticket-already-used"),
		AUTHENTICATION_FAILED_DECRYPTION_FAILED("authentication.failed-decryption-failed"),
		AUTHENTICATION_FAILED_TICKET_EXPIRED("authentication.failed-ticket-expired"),
		AUTHENTICATION_UNKNOWN_SERVICE_CONTAINER_ERROR("authentication.unknown_service_container_error");
		// @formatter:on

		private final String text;

		private ErrorCaption(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Matching keys for the longer explanation, each formed by appending -description to the
	 * caption key.
	 */
	public enum ErrorDescription {
		// @formatter:off
		AUTHENTICATION_FAILED_NO_TICKET_FOUND("authentication.failed-no-ticket-found-description"),
		AUTHENTICATION_FAILED_TICKET_ALREADY_USED("authentication.failed-ticket-already-used-description"),
		AUTHENTICATION_FAILED_DECRYPTION_FAILED("authentication.failed-decryption-failed-description"),
		AUTHENTICATION_FAILED_TICKET_EXPIRED("authentication.failed-ticket-expired-description"),
		AUTHENTICATION_UNKNOWN_SERVICE_CONTAINER_ERROR("authentication.unknown_service_container_error-description");
		// @formatter:on

		private final String text;

		private ErrorDescription(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private ErrorCaption errorCaption;
	private ErrorDescription errorDescription;

	/**
	 * Must run on a thread with a current VaadinSession, because translate reads that session's
	 * locale; a null enum argument throws on toString here.
	 */
	public ErrorMessage(ErrorCaption errorCaption, ErrorDescription errorDescription) {
		this.errorCaption = errorCaption;
		this.errorDescription = errorDescription;
		this.caption = ServiceContainerVaadinTranslator.translate(errorCaption.toString());
		this.description = ServiceContainerVaadinTranslator
				.translate(errorDescription.toString());

	}
	
	public String getCaption() {
		return caption;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * Hashes only the enum fields, so two messages with the same constants match even when they
	 * were translated into different languages.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((errorCaption == null) ? 0 : errorCaption.hashCode());
		result = prime * result + ((errorDescription == null) ? 0 : errorDescription.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ErrorMessage other = (ErrorMessage) obj;
		if (errorCaption != other.errorCaption)
			return false;
		if (errorDescription != other.errorDescription)
			return false;
		return true;
	}

}
