/*
 * Sends a reminder email to each user passed to the overridden doActionNotLoggedIn hook and
 * records in the user's context data that it was sent. For each user the hook checks an optional
 * already-sent flag and reads the email address and language from configurable context data
 * fields. It then looks up the subject and body as language-dependent resources and sends them
 * through the configured EmailService. Only after a successful send does it write the flag back
 * and persist the user through the persister held by the task configuration. A static
 * configuration validator requires the email service whenever neverLoggedInMinutes has an
 * effective value.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("SpellCheckingInspection")
@Plugin(description =
        "Server task that looks at all self-registered users and " +
        "sends a reminder email to self-registered users that have " +
        "never logged in after a configurable number of minutes.")
@PluginLicenseRestriction(moduleAffiliation = "SelfRegistration")
@Groups(
        groupSequence = {"Basic Settings", "Advanced Settings"},
        openGroups = "Basic Settings"
)
@NoArgsConstructor
@AllArgsConstructor
public class SelfRegUsersReminderTask extends AbstractSelfRegUsersTask
{
    // Returned by getLogger, so every log call in this class, including those through getLogger(),
    // goes to this logger.
    private static final ELogger LOG = ELoggerFactory.getLogger(SelfRegUsersReminderTask.class);

    // Stays null unless configured. The validator near the end makes it required whenever
    // neverLoggedInMinutes is set, and doActionNotLoggedIn calls it for every reminder it sends.
    @PluginProperty(description = "Email service through which the emails are sent if the user did never login. This property is mandatory if \"Never Logged In Minutes\" is configured.", optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private EmailService emailService;
    // Property name passed to MandatoryPropertyMissingException by the validator. It equals both
    // the field name and the literal the validator reads.
    private static final String EMAIL_SERVICE = "emailService";

    @StringProperty(
            description = "<p>Name of the context data field that contains the user's email address. Used to send an email if the user did never login.</p>",
            defaultValue = "email",
            optional = true,
            exampleValues = {"email", "new_email"})
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String emailPropertyName;

    // When this is blank, hasAlreadyBeenSent returns false for every user and setAlreadySentFlag
    // returns without writing or persisting anything.
    @StringProperty(
            description = "<p>Name of the context data field where it is remembered that a reminder email has been sent already. If this is not configured, an email will be sent every time the task is executed. Make sure to also configure this field in the user persister.</p>",
            optional = true,
            exampleValues = "activity_reminder_sent")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String alreadySentPropertyName;

    // A blank name skips the context lookup entirely and getLanguage falls back to
    // defaultLanguage.
    @StringProperty(
            description = "<p>Name of the context data field that contains the user language. Used when sending a reminder email if the user did never login.</p>",
            defaultValue = "language",
            optional = true,
            exampleValues = "language")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String languagePropertyName;

    // Used both when languagePropertyName is blank and when the user's own language value is
    // blank.
    @StringProperty(
            description = "<p>Default language to be used if none is defined for the user.</p>",
            defaultValue = "de",
            optional = true,
            exampleValues = {"de", "fr", "en"})
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String defaultLanguage;

    @StringProperty(
            description = "Resource key for the email subject. Used when sending an email if the user did never login.",
            optional = true,
            defaultValue = "selfregistration.reminder-email-subject",
            exampleValues = {"selfregistration.reminder-email-subject", "selfregistration.not-logged-in-reminder-email-subject"})
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String notLoggedInReminderEmailSubjectKey;

    @StringProperty(
            description = "Resource key for the email body (the message). Used when sending an email if the user did never login.",
            optional = true,
            defaultValue = "selfregistration.reminder-email-body",
            exampleValues = {"selfregistration.reminder-email-body", "selfregistration.not-logged-in-reminder-email-body"})
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String notLoggedInReminderEmailBodyKey;

    // Shared by the subject and body lookups, so both texts come from the same file family for the
    // chosen language.
    @StringProperty(
            description = "Language dependent string resources (e.g. texts for email subject and body) are located in property files. This setting configures the prefix of these property files. Used when sending an email if the user did never login."
                    + "<p><b>Example:</b> If the value of this property is <i>strings</i>, the language dependent files must be \"<i>strings</i>_de.properties\", \"<i>strings</i>_en.properties\" and so on and the default file must be \"<i>strings</i>.properties\".</p>",
            optional = true,
            defaultValue = "strings")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String resourcesFilePrefix;

    @Override
    protected ELogger getLogger()
    {
        return LOG;
    }

    // Sends the email first and sets the flag second. Any early return before the send leaves the
    // flag unset, so the same user is considered again on the next run.
    @Override
    protected void doActionNotLoggedIn(PersistentUser user, String reason, UserIteratorTaskConfiguration config) throws PersisterException
    {
        if (isSendReminderEmail(user, reason))
        {
            InternetAddress address = getEmailAddress(user);
            // Null means the address was missing, lacked an '@' or failed parsing; getEmailAddress
            // has already logged the reason.
            if (address == null)
            {
                return; // invalid email address in user context
            }

            // Language comes from the user's context data or defaultLanguage, and both resource
            // keys are resolved with it.
            String lang = getLanguage(user);
            String subject = Config.getLanguageDependentResource(resourcesFilePrefix, lang, notLoggedInReminderEmailSubjectKey);
            String body = Config.getLanguageDependentResource(resourcesFilePrefix, lang, notLoggedInReminderEmailBodyKey);

            try
            {

                // The address is the only entry of the first list and the other two lists are
                // empty, so exactly one recipient is addressed.
                emailService.sendEmail(List.of(address), List.of(), List.of(), subject, body, false);
            }
            catch (EmailServiceException e)
            {
                getLogger().error(getLogType(), "Failed to send reminder email to user that did never log in: " + e.getMessage(), e);
                // Returning here skips setEmailHasBeenSent, so a failed send does not mark the
                // user and the reminder is retried on a later run.
                return;
            }

            // A PersisterException from persisting the flag propagates out of this method after
            // the email has already gone out.
            setEmailHasBeenSent(user, config);
        }
    }

    private boolean isSendReminderEmail(PersistentUser user, String reason)
    {
        String uid = user.getName();
        // Only the flag decides. The reason string is used solely in the debug message below.
        if (hasAlreadyBeenSent(user))
        {
            getLogger().debug("A reminder email has already been sent to user " + uid);
            return false;
        }
        getLogger().debug("Sending reminder email to user " + uid + " because: " + reason);
        return true;
    }

    private void setEmailHasBeenSent(PersistentUser user, UserIteratorTaskConfiguration config) throws PersisterException
    {
        setAlreadySentFlag(user, config.getUserPersister());
        getLogger().debug("Successfully sent reminder email to user " + user.getName());
    }

    private boolean hasAlreadyBeenSent(PersistentUser user)
    {
        if (StringUtils.isBlank(alreadySentPropertyName))
        {
            return false;
        }
        // The raw context value is handed to isTrue, so a missing entry (null) counts as not sent.
        Object sent = user.getContextData().get(alreadySentPropertyName);
        return isTrue(sent);
    }

    private boolean isTrue(Object obj)
    {
        // Boolean values are taken as they are and numbers count only when equal to 1: Integer 1
        // and Double 1.0 give true, 0 gives false, and the string "true" falls to the last branch
        // and gives false.
        if (obj instanceof Boolean boo)
        {
            return boo;
        }
        else if (obj instanceof Number num)
        {
            return num.doubleValue() == 1;
        }
        else
        {
            return false;
        }
    }

    private Object getTrue(Object oldValue)
    {
        // Keeps a field that already holds a Double numeric by writing 1.0, which isTrue reads as
        // true. Any other old value, including null or Boolean false, is replaced by Boolean true.
        if (oldValue instanceof Double)
        {
            return 1d;
        }
        else
        {
            return true;
        }
    }

    private void setAlreadySentFlag(PersistentUser user, UserPersister userPersister) throws PersisterException
    {
        if (StringUtils.isBlank(alreadySentPropertyName))
        {
            return;
        }

        // The old value is read only to pick the type of the new one.
        Object oldValue = user.getContextData().get(alreadySentPropertyName);

        // The flag is set on the in-memory user and then written through the given persister. The
        // UserPersister comes from the task configuration rather than from a field of this class.
        user.putContextDataValue(alreadySentPropertyName, getTrue(oldValue));
        userPersister.makeUserPersistent(user);
    }

    private String getLanguage(PersistentUser user)
    {
        if (StringUtils.isBlank(languagePropertyName))
        {
            return defaultLanguage;
        }

        // Only a blank or missing value falls back to defaultLanguage; any non-blank string is
        // passed to the resource lookup unchanged.
        String lang = (String) user.getContextData().get(languagePropertyName);
        if (StringUtils.isBlank(lang))
        {
            return defaultLanguage;
        }

        return lang;
    }

    private InternetAddress getEmailAddress(PersistentUser user)
    {
        // Objects.toString with a null default yields null for a missing entry, and a non-String
        // value is converted with toString.
        String email = Objects.toString(user.getContextData().get(emailPropertyName), null);
        // A cheap pre-check before parsing. For example "abc" has no '@', so it is logged and
        // rejected without calling InternetAddress.
        if (StringUtils.isBlank(email) || !email.contains("@"))
        {
            getLogger().info("No valid email address found for user: " + email + ". No reminder email sent.");
            return null;
        }

        try
        {
            // The InternetAddress constructor parses the string and throws AddressException on
            // syntax it rejects, which is turned into null below.
            return new InternetAddress(email);
        }
        catch (AddressException e)
        {
            getLogger().info("Invalid email address: " + email + " exception: " + e.getMessage() + ". No reminder email sent.");
            return null;
        }
    }

    @SuppressWarnings("unused")
    @ConfigurationValidator
    static void validateThatEmailServiceIsConfiguredIfUsingReminderForNeverLoggedIn(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException
    {
        // Uses the effective values for the given environment and context, so a value inherited
        // from another configuration layer also counts. A null minutes value skips the email
        // service check entirely.
        Integer neverLoggedInMinutesToCheck = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, "neverLoggedInMinutes", env, context);
        if (neverLoggedInMinutesToCheck != null)
        {
            PluginConfiguration emailServiceConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, "emailService", env, context);
            if (emailServiceConfig == null)
            {
                throw new MandatoryPropertyMissingException(EMAIL_SERVICE, config, env, context);
            }
        }
    }

    // builder constructor that also covers the settings of the superclass
    @Builder
    public SelfRegUsersReminderTask(ExtendedUserPersister userPersister, UserIterator userIterator,
            Integer neverLoggedInMinutes, EmailService emailService, String emailPropertyName,
            String alreadySentPropertyName, String languagePropertyName, String defaultLanguage,
            String notLoggedInReminderEmailSubjectKey, String notLoggedInReminderEmailBodyKey,
            String resourcesFilePrefix)
    {
        // The three superclass settings are passed up, and the remaining parameters map one-to-one
        // onto this class's property fields.
        super(userPersister, userIterator, neverLoggedInMinutes);
        this.emailService = emailService;
        this.emailPropertyName = emailPropertyName;
        this.alreadySentPropertyName = alreadySentPropertyName;
        this.languagePropertyName = languagePropertyName;
        this.defaultLanguage = defaultLanguage;
        this.notLoggedInReminderEmailSubjectKey = notLoggedInReminderEmailSubjectKey;
        this.notLoggedInReminderEmailBodyKey = notLoggedInReminderEmailBodyKey;
        this.resourcesFilePrefix = resourcesFilePrefix;
    }
}
