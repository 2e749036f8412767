/*
 * Sends a notification SMS to a user. notifyUser looks up the user's context data through the
 * configured user persister and reads the mobile number from the configured field. It then fills
 * the placeholders in the message body template and hands the originator, number and text to the
 * SMS gateway. A missing number, a gateway failure and a formatting failure all end in
 * NotifierException. The package-private setters let tests inject collaborators, and the static
 * configuration validator rejects originator values that OriginatorValidator's default rules
 * refuse.
 */
package com.taldezo.iam.core.misc.impl.notification;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.sms.validation.OriginatorValidator;
import com.taldezo.iam.core.misc.format.FormatterException;
import com.taldezo.iam.core.misc.notification.Notifier;
import com.taldezo.iam.core.misc.notification.NotifierException;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.util.locale.LocaleUtil;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Plugin(
           displayName = "SMS Notifier",
           description = "Configuration of an SMSNotifier which sends an notification SMS message to a user.")
@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@Builder
@AllArgsConstructor
@NoArgsConstructor
/**
 * An implementation of {@link Notifier} which notifies the user via a sms message
 */
public class SmsNotifier extends AbstractNotifier implements Notifier {

    @PluginProperty(displayName = "SMS Gateway",
                    description = "SMS gateway to send the notification SMS.",
                    optional = false)
    private SmsGateway smsGateway;
    @PluginProperty(description = "The user persister plug-in used to load the phone number of an user.",
                    optional = false)
    private UserPersister userPersister;
    @StringProperty(
                    displayName = "Originator",
                    description = "The originator name is displayed as the sender of the sms on the recipients phone.",
                    optional = false)
    private String originatorName;
    /**
     * Must stay equal to the name of the originatorName field, because validateOriginator reads
     * the configured value by this string.
     */
    private static final String ORIGINATOR_FIELD = "originatorName";
    @StringProperty(
                    description = "Context data field in which the mobile number is stored in.",
                    optional = false)
    private String mobileNumberContextDataField;
    @StringProperty(
                    description = "The template used as body. This text may contain specific variable strings "
                                  + "defined one plugin level higher (e.g. $USERNAME$) or context data variables (e.g. ${givenname}).",
                    optional = false,
                    isMultiLineText = true,
                    displayName = "Message Body",
                    exampleValues = {"Hi $USERNAME$, this sms notifies you about something.",
                                     "Hi Mr/Ms ${givenname}, this sms notifies you about something.",
                                     "Hi Mr/Ms ${givenname}, your username is $USERNAME$."})
    private String smsBody;

    @Override
    public void notifyUser(String username, AbstractNotifierVariableBean notifierVariableBean) throws PersisterException, NotifierException {
        try {
            // getMobileNumber maps both an absent field and a blank value to null, so this single
            // check covers entries such as "" or "   ".
            String mobileNumber = getMobileNumber(username);
            if (mobileNumber == null) {
                throw new NotifierException("Could not notify user, no mobile number set within context data of user.");
            }
            // The body comes from replaceVariables, which gets the bean's variables, the user's
            // context data map and the system-string locale. That second getContextDataContainer
            // call loads the user from the persister again, so one notification queries the
            // persister twice. A FormatterException it raises is caught below.
            smsGateway.sendSms(originatorName,
                               mobileNumber,
                               replaceVariables(smsBody, notifierVariableBean, getContextDataContainer(username), LocaleUtil.getForSystemStrings()),
                               false);
        } catch (SmsGatewayException e) {
            // The gateway failure is kept as the cause, so callers see only NotifierException or
            // PersisterException from this method.
            throw new NotifierException("Could not notify user, SMS could not be sent.", e);
        } catch (FormatterException e) {
            throw new NotifierException("Could not notify user, placeholders in the message could not be replaced. ", e);
        }
    }

    /**
     * Get the user's mobile number.
     * If the user has no mobile number (or provides a bogus SMS notification
     * adress, e.g. empty String), the method returns null.
     *
     * @param username the username of the user to get the mobile number from
     * @return the user's SMS notification address; null if there is no valid
     *         SMS notification address.
     */
    private String getMobileNumber(String username) throws PersisterException {
        // Map.get returns null when the configured field is absent, and the cast passes null
        // through. A value of another type stored under that key raises ClassCastException, which
        // notifyUser does not catch.
        String mobileNumber = (String) getContextDataContainer(username).get(mobileNumberContextDataField);
        // isBlank is true for null, for "" and for whitespace-only values such as "  ". All three
        // are reported as no number.
        if (StringUtils.isBlank(mobileNumber)) {
            return null;
        }
        return mobileNumber;
    }

    /**
     * Each call loads the user by name from the persister without caching the result. The user's
     * context data map is returned as the persister's user provides it.
     */
    private Map<String, Object> getContextDataContainer(String username) throws PersisterException {
        PersistentUser persistentUser = userPersister.getPersistentUserByName(username);
        return persistentUser.getContextData();
    }


    /**
     * The four package-private setters below let tests assign collaborators and texts that are
     * otherwise filled from the plugin configuration.
     */
    @VisibleForTesting
    void setSmsGateway(SmsGateway smsGateway) {
        this.smsGateway = smsGateway;
    }

    @VisibleForTesting
    void setUserPersister(UserPersister userPersister) {
        this.userPersister = userPersister;
    }

    @VisibleForTesting
    void setMobileNumberContextDataField(String mobileNumberContextDataField) {
        this.mobileNumberContextDataField = mobileNumberContextDataField;
    }

    @VisibleForTesting
    void setSmsBody(String smsBody) {
        this.smsBody = smsBody;
    }

    /**
     * configuration validation methods
     * ---------------------------------------------
     */

    @ConfigurationValidator
    public static void validateOriginator(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws PropertyTypeMismatchException, PropertyConstraintViolationException {
        // Resolves the value that takes effect for the originator property from the configuration,
        // environment and context. A type mismatch surfaces as PropertyTypeMismatchException.
        String originator = StringPropertyValueReader.effectiveStringConfigValue(config, ORIGINATOR_FIELD, env, context);
        ValidationResult result = OriginatorValidator.defaultValidator().validate(originator);
        // An invalid result turns into a constraint violation on the originator property, with the
        // validator's failure text appended to the message.
        if (!result.isValid()) {
            throw new PropertyConstraintViolationException(ORIGINATOR_FIELD, config, env, context, "Originator has no valid format: " + result.getFailure());
        }
    }

}
