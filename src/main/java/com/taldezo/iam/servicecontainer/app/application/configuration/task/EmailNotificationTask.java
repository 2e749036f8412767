/*
 * Sends a rendered email to each user handed to handleUser and, only when the send call returns,
 * stamps the current date into a user context attribute and persists the user. Plugin properties
 * are injected into the fields, then copied into an immutable Configuration by
 * afterConfigActivation, which getTaskConfiguration returns. handleUser casts the configuration it
 * receives back to Configuration and runs sendEmailNotificationToUser, which builds the recipient
 * through getToAddress and renders subject and body from the user's context data, then
 * setSentDate. Persister and email-service failures are logged per user and do not leave
 * handleUser.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.core.application.configuration.contextdata.DateAndTimeContextDataItemNameConfig;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.renderer.TextRenderer;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * The three group names in groupSequence and openGroups must match the groupIdentifier values on
 * the fields, so renaming a constant changes both sides together.
 */
@Plugin(
        description = "Sends an email notification to all users returned by the specified iterator. "
                + "After the notification has been sent successfully, the current date is written to the "
                + "specified user attribute.")
@Groups(
        groupSequence = {
            EmailNotificationTask.GROUP_NAME_EMAIL_SETTINGS,
            EmailNotificationTask.GROUP_NAME_PERSISTER_SETTINGS,
            EmailNotificationTask.GROUP_NAME_ATTRIBUTE_SETTINGS
        },
        openGroups = {
            EmailNotificationTask.GROUP_NAME_EMAIL_SETTINGS,
            EmailNotificationTask.GROUP_NAME_PERSISTER_SETTINGS,
            EmailNotificationTask.GROUP_NAME_ATTRIBUTE_SETTINGS
        })
@NoArgsConstructor
public class EmailNotificationTask extends AbstractUserIteratorTask {

    // Returned by getLogger, which every log call in this class goes through.
    private static final ELogger LOG = ELoggerFactory.getLogger(EmailNotificationTask.class);

    /* Constants for default configuration values */
    private static final String DEFAULT_CONTEXT_DATA_ATTRIBUTE_SENT_DATE  = "inactivity_reminder_sent_date";
    // Fallback context data names used by the Configuration getters when the matching attribute
    // config is null; they are also concatenated into the property descriptions below.
    private static final String DEFAULT_CONTEXT_DATA_ATTRIBUTE_EMAIL      = "email";
    private static final String DEFAULT_CONTEXT_DATA_ATTRIBUTE_GIVENNAME  = "givenname";
    private static final String DEFAULT_CONTEXT_DATA_ATTRIBUTE_SURNAME    = "surname";
    private static final String DEFAULT_CONTEXT_DATA_ATTRIBUTE_LANGUAGE   = "language";

    /* Groups */
    static final String GROUP_NAME_EMAIL_SETTINGS    = "Email Settings";
    static final String GROUP_NAME_PERSISTER_SETTINGS = "Persister Settings";
    static final String GROUP_NAME_ATTRIBUTE_SETTINGS = "User Attribute Settings";

    @PluginProperty(
            description = "The Email Service plugin used to send emails.",
            optional = false)
    @GroupProperty(groupIdentifier = EmailNotificationTask.GROUP_NAME_EMAIL_SETTINGS)
    private EmailService emailService;

    @PluginProperty(
            description = "The subject renderer is used to create the language-dependent email subject.",
            optional = false)
    @GroupProperty(groupIdentifier = EmailNotificationTask.GROUP_NAME_EMAIL_SETTINGS)
    private TextRenderer subjectRenderer;

    @PluginProperty(
            description = "The content renderer is used to create the language-dependent email content.",
            optional = false)
    @GroupProperty(groupIdentifier = EmailNotificationTask.GROUP_NAME_EMAIL_SETTINGS)
    private TextRenderer contentRenderer;

    // Copied into Configuration and passed as the isHtml flag of sendEmail.
    @BooleanProperty(
            displayName = "Content Is HTML",
            description = "Defines whether the email content should be treated as HTML or plain text. "
                    + "This flag affects the MIME type of the email body.",
            defaultValue = "false",
            optional = true)
    @GroupProperty(groupIdentifier = EmailNotificationTask.GROUP_NAME_EMAIL_SETTINGS)
    private boolean contentIsHtml;

    @PluginProperty(
            description = "The User Persister plugin used to read user data and write the date when the "
                    + "email was sent.",
            optional = false)
    @GroupProperty(groupIdentifier = EmailNotificationTask.GROUP_NAME_PERSISTER_SETTINGS)
    private UserPersister userPersister;

    @PluginProperty(
            description = "The User Iterator defines the set of users a notification email is sent to. "
                    + "It has to be configured to return correct user set.",
            optional = false)
    @GroupProperty(groupIdentifier = EmailNotificationTask.GROUP_NAME_PERSISTER_SETTINGS)
    private UserIterator userIterator;

    // Read only through Configuration.getNotificationSentDateAttribute, which substitutes the
    // default name if this is null despite optional being false.
    @PluginProperty(
            description = "Selects the user context attribute to store the date and time when the "
                    + "notification email was sent. Make sure it is configured in the configured user persister.<br>"
                    + "If not configured, the context data field with the name '" + DEFAULT_CONTEXT_DATA_ATTRIBUTE_SENT_DATE
                    + '\'' + " is used.",
            optional = false)
    @GroupProperty(groupIdentifier = EmailNotificationTask.GROUP_NAME_ATTRIBUTE_SETTINGS)
    private DateAndTimeContextDataItemNameConfig notificationSentDateContextAttribute;

    // Its resolved name is looked up directly in the user's context data map; a missing or empty
    // value means no email is sent to that user.
    @PluginProperty(
            description = "Selects the user context attribute to read the recipient's email "
                    + "address from.<br>If not configured, the context data field with the name '"
                    + DEFAULT_CONTEXT_DATA_ATTRIBUTE_EMAIL + '\'' + " is used.",
            optional = true)
    @GroupProperty(groupIdentifier = EmailNotificationTask.GROUP_NAME_ATTRIBUTE_SETTINGS)
    private StringContextDataItemNameConfig emailAddressContextAttribute;

    // Used only to build the personal part of the recipient address; the renderers always receive
    // the whole context data map instead.
    @PluginProperty(
            description = "Selects the user context attribute to read the recipient's given name from. "
                    + "This is used for the human-readable name in the \"to:\" field, but has no effect on "
                    + "the data used for subject or body.<br>If not configured, the context data field with "
                    + "the name '" + DEFAULT_CONTEXT_DATA_ATTRIBUTE_GIVENNAME + '\'' + " is used.",
            optional = true)
    @GroupProperty(groupIdentifier = EmailNotificationTask.GROUP_NAME_ATTRIBUTE_SETTINGS)
    private StringContextDataItemNameConfig givennameContextAttribute;

    @PluginProperty(
            description = "Selects the user context attribute to read the recipient's surname from. "
                    + "This is used for the human-readable name in the \"to:\" field, but has no effect on "
                    + "the data used for subject or body.<br>If not configured, the context data field with "
                    + "the name '" + DEFAULT_CONTEXT_DATA_ATTRIBUTE_SURNAME + '\'' + " is used.",
            optional = true)
    @GroupProperty(groupIdentifier = EmailNotificationTask.GROUP_NAME_ATTRIBUTE_SETTINGS)
    private StringContextDataItemNameConfig surnameContextAttribute;

    // The value under this name is cast to String and passed as the language to both renderers; if
    // the user has no value the renderers get null.
    @PluginProperty(
            description = "Selects the user context attribute to read the recipient's correspondence "
                    + "language from.<br>If not configured, the context data field with "
                    + "the name '" + DEFAULT_CONTEXT_DATA_ATTRIBUTE_LANGUAGE + '\'' + " is used.",
            optional = true)
    @GroupProperty(groupIdentifier = EmailNotificationTask.GROUP_NAME_ATTRIBUTE_SETTINGS)
    private StringContextDataItemNameConfig correspondanceLanguageContextAttribute;

    // Null until afterConfigActivation runs. It is written and read only inside synchronized
    // methods on this instance, so getTaskConfiguration returns either null or a fully built
    // snapshot.
    private Configuration configuration;

    // Lets code build a task without injection; it only assigns fields, so afterConfigActivation
    // must still be called before getTaskConfiguration returns anything but null.
    @Builder
    public EmailNotificationTask(EmailService emailService, TextRenderer subjectRenderer, TextRenderer contentRenderer,
            boolean contentIsHtml, UserPersister userPersister, UserIterator userIterator,
            DateAndTimeContextDataItemNameConfig notificationSentDateContextAttribute,
            StringContextDataItemNameConfig emailAddressContextAttribute,
            StringContextDataItemNameConfig givennameContextAttribute,
            StringContextDataItemNameConfig surnameContextAttribute,
            StringContextDataItemNameConfig correspondanceLanguageContextAttribute) {
        this.emailService = emailService;
        this.subjectRenderer = subjectRenderer;
        this.contentRenderer = contentRenderer;
        this.contentIsHtml = contentIsHtml;
        this.userPersister = userPersister;
        this.userIterator = userIterator;
        this.notificationSentDateContextAttribute = notificationSentDateContextAttribute;
        this.emailAddressContextAttribute = emailAddressContextAttribute;
        this.givennameContextAttribute = givennameContextAttribute;
        this.surnameContextAttribute = surnameContextAttribute;
        this.correspondanceLanguageContextAttribute = correspondanceLanguageContextAttribute;
    }

    @Override
    protected ELogger getLogger() {
        return LOG;
    }

    @Override
    protected synchronized UserIteratorTaskConfiguration getTaskConfiguration() {
        return configuration;
    }

    @Override
    protected void handleUser(AuthUserBean user, UserIteratorTaskConfiguration config, long startTime) {

        try {
            // The cast assumes the passed config is this class's Configuration; any other
            // UserIteratorTaskConfiguration would throw ClassCastException here. A false result
            // (no usable address) skips setSentDate, so the user gets neither an email nor a date.
            if (sendEmailNotificationToUser(user, (Configuration)config)) {
                setSentDate(user, (Configuration)config);
            }

        } catch (PersisterException e) {
            // When this comes from setSentDate the email has already gone out, but the sent date
            // is not stored for that user.
            getLogger().error(getLogType(), "error in " + getTaskName() + " while handling uid \""
                    + user.getName() + "\" (" + e.getMessage() + "). Skipping user. ", e);

        } catch (EmailServiceException e) {
            // Nothing is persisted in this case, because the send failed before setSentDate.
            getLogger().error(getLogType(), "email notification could not be sent to user with uid \""
                    + user.getName() + "\". Skipping user.", e);
        }
    }

    @Override
    protected boolean shouldHandleInvalidUsers() {
        return false;
    }

    // Returns false only when getToAddress yields null; otherwise it either sends and returns true
    // or lets EmailServiceException propagate to handleUser.
    private boolean sendEmailNotificationToUser(PersistentUser user, Configuration currentConfig)
            throws EmailServiceException {
        InternetAddress to = getToAddress(user, currentConfig);
        if (to == null) {
            return false;
        }

        // The language value is cast to String, so a non-String value under that name throws
        // ClassCastException, which handleUser does not catch.
        String language =
            (String) user.getContextDataValue(currentConfig.getCorrespondanceLanguageContextAttribute());
        // The complete context data map is the template parameter set, so templates can reference
        // any user attribute by its context data name.
        Map<String, Object> parameters = user.getContextData();
        String subject = currentConfig.getSubjectRenderer().renderToString(language, parameters);
        String content = currentConfig.getContentRenderer().renderToString(language, parameters);
        boolean isHtml = currentConfig.isContentHtml();

        // The recipient list holds exactly one address; the other two lists are empty.
        currentConfig.getEmailService().sendEmail(List.of(to), List.of(), List.of(),
                subject, content, isHtml);
        return true;
    }

    private InternetAddress getToAddress(PersistentUser user, Configuration currentConfig) {
        // Unlike the other reads, this goes through the raw context data map. For example a user
        // whose email attribute is absent or "" returns null and is never notified.
        String emailString = (String) user.getContextData().get(currentConfig.getEmailAddressContextAttribute());
        if (StringUtils.isEmpty(emailString)) {
            return null;
        }

        String givenname = (String) user.getContextDataValue(currentConfig.getGivennameContextAttribute());
        String surname = (String) user.getContextDataValue(currentConfig.getSurnameContextAttribute());
        // Joins the names with one space only when both exist: "Anna" and "Berg" give "Anna Berg",
        // "Anna" and null give "Anna", and two nulls give an empty personal name.
        StringBuilder personalName = new StringBuilder();
        if (givenname != null) {
            personalName.append(givenname);
        }
        if (givenname != null && surname != null) {
            personalName.append(' ');
        }
        if (surname != null) {
            personalName.append(surname);
        }
        // Stays null if parsing fails, which makes the caller skip the user.
        InternetAddress emailAddress = null;
        try {
            // An unparsable address throws AddressException before setPersonal runs; the warning
            // omits the address itself, which is logged only at debug level.
            emailAddress = new InternetAddress(emailString);
            emailAddress.setPersonal(personalName.toString());
        } catch (AddressException e) {
            getLogger().warn(getLogType(), "invalid email address for user '" + user.getName() + "'");
            getLogger().debug("invalid email address '" + emailString + "' for user '" + user.getName() + "'");
        } catch (UnsupportedEncodingException e) {
            // problem with personal name - skip it
            getLogger().warn(getLogType(), "could not set the personal of the email address", e);
        }
        // After an UnsupportedEncodingException the parsed address is still returned, so the email
        // is sent without the personal name.
        return emailAddress;
    }

    private void setSentDate(PersistentUser user, Configuration currentConfig)
            throws NotFoundException, NotUniqueException, PersisterException {

        // The date is taken after the send succeeded and only changes the in-memory user until the
        // next line persists it.
        user.putContextDataValue(currentConfig.getNotificationSentDateAttribute(), new Date());
        // Persisting the whole user writes the new sent date; a failure here propagates to
        // handleUser's PersisterException handler.
        currentConfig.getUserPersister().makeUserPersistent(user);
    }

    @AfterConfigActivation
    /* package private */ synchronized void afterConfigActivation() {
        configuration = new Configuration(emailService, subjectRenderer, contentRenderer, contentIsHtml,
                userPersister, userIterator, notificationSentDateContextAttribute, emailAddressContextAttribute,
                givennameContextAttribute, surnameContextAttribute, correspondanceLanguageContextAttribute);
    }

    /**
     * Configuration for the {@link EmailNotificationTask}.
     */
    static final class Configuration implements UserIteratorTaskConfiguration {
        /**
         * All fields are final and set once in the constructor, so one snapshot can be shared by
         * every handleUser call made with it.
         */
        private final EmailService emailService;
        private final TextRenderer subjectRenderer;
        private final TextRenderer contentRenderer;
        private final boolean contentIsHtml;
        private final UserPersister userPersister;
        private final UserIterator userIterator;
        private final DateAndTimeContextDataItemNameConfig notificationSentDateContextAttribute;
        private final StringContextDataItemNameConfig emailAddressContextAttribute;
        private final StringContextDataItemNameConfig givennameContextAttribute;
        private final StringContextDataItemNameConfig surnameContextAttribute;
        private final StringContextDataItemNameConfig correspondanceLanguageContextAttribute;

        /**
         * afterConfigActivation passes arguments by position, so the parameter order must stay
         * aligned with that call; the attribute parameters differ in name from the fields they
         * fill.
         */
        Configuration(EmailService emailService, TextRenderer subjectRenderer, TextRenderer contentRenderer,
                      boolean contentIsHtml,
                      UserPersister userPersister, UserIterator userIterator,
                      DateAndTimeContextDataItemNameConfig notificationSentDateContextAttribute,
                      StringContextDataItemNameConfig emailAddressAttributeName,
                      StringContextDataItemNameConfig givennameAttributeName,
                      StringContextDataItemNameConfig surnameAttributeName,
                      StringContextDataItemNameConfig correspondanceLanguageAttributeName) {
            this.subjectRenderer = subjectRenderer;
            this.contentRenderer = contentRenderer;
            this.contentIsHtml = contentIsHtml;
            this.userPersister = userPersister;
            this.userIterator = userIterator;
            this.notificationSentDateContextAttribute = notificationSentDateContextAttribute;
            this.emailService = emailService;
            this.emailAddressContextAttribute = emailAddressAttributeName;
            this.givennameContextAttribute = givennameAttributeName;
            this.surnameContextAttribute = surnameAttributeName;
            this.correspondanceLanguageContextAttribute = correspondanceLanguageAttributeName;
        }

        public TextRenderer getSubjectRenderer() {
            return subjectRenderer;
        }

        public TextRenderer getContentRenderer() {
            return contentRenderer;
        }

        public boolean isContentHtml() {
            return contentIsHtml;
        }

        @Override
        public UserPersister getUserPersister() {
            return userPersister;
        }

        @Override
        public UserIterator getUserIterator() {
            return userIterator;
        }

        public String getNotificationSentDateAttribute() {
            // Falls back to the default name when no attribute config is set; otherwise the
            // configured context data name is used as is.
            return (notificationSentDateContextAttribute == null)
                    ? DEFAULT_CONTEXT_DATA_ATTRIBUTE_SENT_DATE
                    : notificationSentDateContextAttribute.getContextDataName();
        }

        public EmailService getEmailService() {
            return emailService;
        }

        public String getEmailAddressContextAttribute() {
            // Same null fallback as the sent-date getter, yielding the default email attribute
            // name when unconfigured.
            return (emailAddressContextAttribute == null)
                    ? DEFAULT_CONTEXT_DATA_ATTRIBUTE_EMAIL
                    : emailAddressContextAttribute.getContextDataName();
        }

        public String getGivennameContextAttribute() {
            // Null config yields the default given name attribute; the value read under it only
            // feeds the personal name.
            return (givennameContextAttribute == null)
                    ? DEFAULT_CONTEXT_DATA_ATTRIBUTE_GIVENNAME
                    : givennameContextAttribute.getContextDataName();
        }

        public String getSurnameContextAttribute() {
            // Null config yields the default surname attribute; the value read under it only feeds
            // the personal name.
            return (surnameContextAttribute == null)
                    ? DEFAULT_CONTEXT_DATA_ATTRIBUTE_SURNAME
                    : surnameContextAttribute.getContextDataName();
        }

        public String getCorrespondanceLanguageContextAttribute() {
            // Null config yields the default language attribute, whose value is cast to String in
            // sendEmailNotificationToUser.
            return (correspondanceLanguageContextAttribute == null)
                    ? DEFAULT_CONTEXT_DATA_ATTRIBUTE_LANGUAGE
                    : correspondanceLanguageContextAttribute.getContextDataName();
        }
    }
}
