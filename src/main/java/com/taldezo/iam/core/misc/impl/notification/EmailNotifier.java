/*
 * Sends one notification email to a user: it reads the user's address and context data through the
 * persister, fills the body template, and hands both to the email service. notifyUser first
 * resolves the address, then uses the inherited replaceVariables to replace the bean's variables
 * and after that the context data placeholders, using the system-strings locale. Email service and
 * formatting failures become NotifierException, while PersisterException propagates unchanged. The
 * subject is sent as configured, without any replacement.
 */
package com.taldezo.iam.core.misc.impl.notification;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.core.misc.format.FormatterException;
import com.taldezo.iam.core.misc.notification.Notifier;
import com.taldezo.iam.core.misc.notification.NotifierException;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.util.locale.LocaleUtil;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This Notifier sends a notification e-mail to a specified user.
 */
@Plugin(description = "Configuration of an EmailNotifier which sends an email to a user.")
public class EmailNotifier extends AbstractNotifier implements Notifier {

	@PluginProperty(description = "Email service plugin. This defines what mail server is used for sending the email. It also defines the sender address "
			+ "and whether the email should be signed or not.", optional = false)
	private EmailService emailService;

	/**
	 * It is queried separately for the address and for the replacement context, so each notifyUser
	 * call loads the user twice.
	 */
	@PluginProperty(description = "The user persister plug-in used to load the email address of an user.", optional = false)
	private UserPersister userPersister;

	/**
	 * The value stored under this key must be a String; any other type makes the cast in
	 * getEmailAddress throw ClassCastException.
	 */
	@StringProperty(description = "Context data field in which the email address is stored in.", optional = false)
	private String emailContextDataField;

	/**
	 * Sent exactly as configured; unlike the body, it gets no variable or placeholder replacement.
	 */
	@StringProperty(description = "The subject used in the email." , optional = false)
	private String mailSubject;

	/**
	 * Bean variables are replaced before context data placeholders, so placeholder text inside a
	 * bean value can then be resolved against the context data.
	 */
	@StringProperty(description = "The template used as body. This text may contain specific variable strings defined one plugin level higher" +
			" (e.g. $USERNAME$) or context data variables (e.g. ${givenname}).", optional = false, isMultiLineText = true,
			exampleValues = {
					"Hi $USERNAME$, this email notifies you about something.",
					"Hi Mr/Ms ${givenname}, this email notifies you about something.",
					"Hi Mr/Ms ${givenname}, your username is $USERNAME$."
			})
	private String mailBody;

	@Override
	public void notifyUser(String username, AbstractNotifierVariableBean notifierVariableBean) throws PersisterException, NotifierException {
		final InternetAddress emailAddress;

		try {
			// A missing, blank or unparseable address comes back as null rather than as an
			// exception, and is turned into a NotifierException just below.
			emailAddress = getEmailAddress(username);

			if (emailAddress == null) {
				throw new NotifierException("Could not notify user, no correct email set in context data of user.");
			}

			// The single recipient goes in the first list and the other two lists are empty. If
			// the locale were null, replaceContextDataVariables would leave the context
			// placeholders unreplaced.
			emailService.sendEmail(List.of(emailAddress), List.of(), List.of(), mailSubject,
					replaceVariables(mailBody, notifierVariableBean, getContextDataContainer(username), LocaleUtil.getForSystemStrings()),
					false);
		} catch (EmailServiceException e) {
			throw new NotifierException("Could not notify user, email could not be sent. ", e);
		} catch (FormatterException e) {
			throw new NotifierException("Could not notify user, placeholders in the message could not be replaced. ", e);
		}
	}

	/**
	 * Returns null for a null, empty or whitespace-only value and for text that the
	 * InternetAddress constructor rejects with AddressException.
	 */
	private InternetAddress getEmailAddress(final String username) throws PersisterException {
		final String email = (String) getContextDataContainer(username).get(emailContextDataField);

		if (StringUtils.isBlank(email)) {
			return null;
		}

		try {
			return new InternetAddress(email);
		} catch (AddressException e) {
			return null;
		}
	}

	/**
	 * Returns the user's context data map; it serves both the address lookup and placeholder
	 * replacement, and a PersisterException from the lookup reaches the caller.
	 */
	private Map<String, Object> getContextDataContainer(final String username) throws PersisterException {
		final PersistentUser persistentUser = userPersister.getPersistentUserByName(username);

		return persistentUser.getContextData();
	}

	/**
	 * Package-private test hooks exist for four of the five configured fields; there is none for
	 * mailSubject.
	 */
	@VisibleForTesting
	void setEmailService(EmailService emailService) {
		this.emailService = emailService;
	}

	@VisibleForTesting
	void setUserPersister(UserPersister userPersister) {
		this.userPersister = userPersister;
	}

	@VisibleForTesting
	void setEmailContextDataField(String emailContextDataField) {
		this.emailContextDataField = emailContextDataField;
	}

	@VisibleForTesting
	void setMailBody(String mailBody) {
		this.mailBody = mailBody;

	}

	/**
	 * @return a builder for EmailNotifier
	 */
	@SuppressFBWarnings(justification = "generated code")
	public static EmailNotifierBuilder builder() {
		return new EmailNotifierBuilder();
	}

	/**
	 * Stores all five values as given, without validation.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public EmailNotifier(EmailService emailService, UserPersister userPersister, String emailContextDataField, String mailSubject,
			String mailBody) {
		this.emailService = emailService;
		this.userPersister = userPersister;
		this.emailContextDataField = emailContextDataField;
		this.mailSubject = mailSubject;
		this.mailBody = mailBody;
	}

	/**
	 * Leaves every field null; notifyUser needs all of them set first.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public EmailNotifier() {
	}

	/**
	 * Each build call creates a new notifier from the builder's current values.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public static class EmailNotifierBuilder {

		@SuppressFBWarnings(justification = "generated code")
		private EmailService emailService;

		@SuppressFBWarnings(justification = "generated code")
		private UserPersister userPersister;

		@SuppressFBWarnings(justification = "generated code")
		private String emailContextDataField;

		@SuppressFBWarnings(justification = "generated code")
		private String mailSubject;

		@SuppressFBWarnings(justification = "generated code")
		private String mailBody;

		@SuppressFBWarnings(justification = "generated code")
		EmailNotifierBuilder() {
		}

		/**
		 * Sets emailService, see {@link EmailNotifier#emailService}
		 *
		 * @return this builder
		 */
		@SuppressFBWarnings(justification = "generated code")
		public EmailNotifierBuilder emailService(EmailService emailService) {
			this.emailService = emailService;
			return this;
		}

		/**
		 * Sets userPersister, see {@link EmailNotifier#userPersister}
		 *
		 * @return this builder
		 */
		@SuppressFBWarnings(justification = "generated code")
		public EmailNotifierBuilder userPersister(UserPersister userPersister) {
			this.userPersister = userPersister;
			return this;
		}

		/**
		 * Sets emailContextDataField, see {@link EmailNotifier#emailContextDataField}
		 *
		 * @return this builder
		 */
		@SuppressFBWarnings(justification = "generated code")
		public EmailNotifierBuilder emailContextDataField(String emailContextDataField) {
			this.emailContextDataField = emailContextDataField;
			return this;
		}

		/**
		 * Sets mailSubject, see {@link EmailNotifier#mailSubject}
		 *
		 * @return this builder
		 */
		@SuppressFBWarnings(justification = "generated code")
		public EmailNotifierBuilder mailSubject(String mailSubject) {
			this.mailSubject = mailSubject;
			return this;
		}

		/**
		 * Sets mailBody, see {@link EmailNotifier#mailBody}
		 *
		 * @return this builder
		 */
		@SuppressFBWarnings(justification = "generated code")
		public EmailNotifierBuilder mailBody(String mailBody) {
			this.mailBody = mailBody;
			return this;
		}

		/**
		 * @return new instance of EmailNotifier
		 */
		@SuppressFBWarnings(justification = "generated code")
		public EmailNotifier build() {
			return new EmailNotifier(emailService, userPersister, emailContextDataField, mailSubject, mailBody);
		}

		@SuppressFBWarnings(justification = "generated code")
		@Override
		public String toString() {
			return "EmailNotifier.EmailNotifierBuilder(emailService=" + this.emailService + ", userPersister=" + this.userPersister
					+ ", emailContextDataField=" + this.emailContextDataField + ", mailSubject=" + this.mailSubject + ", mailBody="
					+ this.mailBody + ")";
		}
	}
}
