/*
 * Exposes the mTAN/SMS second-factor step as a configurable plugin. The annotated fields receive
 * the configured values. After configuration activation, initService copies them into a
 * SmsAuthenticatorSettings object and builds one SmsAuthenticatorService from it. Every
 * authenticator call except the context-value lookup is passed straight to that service, and all
 * per-login state lives in the SmsAuthenticatorSession it hands out, so this class holds
 * configuration only. initService must have run before any delegating method is called, because
 * until then service is null.
 */
package com.taldezo.iam.core.misc.impl.authen.mtan;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.CredentialCheckAuthenticator;
import com.taldezo.iam.core.misc.authen.StealthSecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "MTAN/SMS Authenticator",
        description = "This authenticator sends an SMS with a one-time password (OTP) to the user's mobile phone.\n"
                + "If this OTP is correctly provided back to IAM, the authentication step is successfully completed.")
@NoArgsConstructor
public class SmsAuthenticator implements CredentialCheckAuthenticator, StealthSecondAuthenticationStep {

    /**
     * Mandatory shared mTAN configuration, resolved through the global plugin reference and passed
     * unchanged into the service settings.
     */
    @PluginProperty(displayName = "mTAN Settings",
            description = "Defines the settings for handling mTAN.",
            optional = false,
            globalPluginReference = "globalMtanSettings")
    private MtanSettings mtanSettings;

    @BooleanProperty(defaultValue = "false", optional = true,
            description = "If enabled, the number used for the last successful login attempt is chosen automatically "
                    + "without any user interaction.")
    private boolean chooseLastNumberAutomatically;

    /**
     * Read only on the simulation path: when it is true and the user exists, the real steps run
     * during a simulated login so an SMS can be sent, and a refused new-token request is returned
     * to the caller.
     */
    @BooleanProperty(defaultValue = "false", optional = true, displayName = "Send SMS in Stealth Mode",
            description = "<p>Send SMS messages in stealth mode for existing users even if first factor was wrong "
                    + "and the user is not locked.\nThe number of sent SMS per user is limited to the maximum allowed "
                    + "first factor attempts (see Main Authenticator).</p>")
    private boolean sendSmsInStealthMode;

    @StringProperty(defaultValue = "$TOKEN$", optional = true, isMultiLineText = true,
            exampleValues = {"Please insert the following code: $TOKEN$.",
                    "Current time: ${Now,date,HH:mm}; Token = $TOKEN$"},
            description = "<p>Message template used to create the message text sent to the user. "
                    + "Use Shift-Return to insert line breaks.</p>\n"
                    + "<p>This template is only used, if no language-specific template is configured in the mTAN "
                    + "Settings.</p>\n"
                    + "<p>Special Variables:</p>\n"
                    + "<ul>\n"
                    + "\t<li>The string <code>$TOKEN$</code> in the message template is mandatory and is replaced by "
                    + "the token.</li>\n"
                    + "\t<li><code>${Now,...}</code> contains the current timestamp and can be used for both date and "
                    + "time display in\n"
                    + "\tthe SMS. Since this represents a <code>Date</code> object, it can be formatted directly using "
                    + "MessageFormat, for example\n"
                    + "\t<code>${Now,date,short}</code> displays a <i>short</i> date using the user's locale, e.g. "
                    + "<code>09.01.12</code>.\n"
                    + "\tA specific date format can be specified in a <code>SimpleDateFormat</code> compatible form, "
                    + "e.g.\n"
                    + "\t<code>${Now,date,dd.MM.yyyy HH:mm.ss}</code> resulting in <code>09.01.2012 17:32.19</code>."
                    + "</li>\n"
                    + "</ul>")
    private String messageTemplate;

    @StringProperty(optional = true, defaultValue = "strings",
            description = "<p>Specifies the prefix of the file(s) containing the language dependent string resources.\n"
                    + "Example: If the value of this property is <code>strings</code>, the language dependent files "
                    + "must be\n"
                    + "<code>strings_de.properties</code>, <code>strings_en.properties</code>, etc.</p>")
    private String stringResourcesFile;

    @StringProperty(optional = true,
            defaultValue = "de",
            description ="<p>Default language to be used for login message if the display language could not be "
                    +"determined.\nThis is only used for translating the language-specific message template.</p>")
    private String defaultLanguage;

    /**
     * Built in initService from the field values at that moment; later field changes don't reach
     * it unless initService runs again.
     */
    private SmsAuthenticatorService service;

    /**
     * Package-private builder constructor for creating an instance outside the plugin lifecycle;
     * it only stores the values, so initService still has to be called before any delegating
     * method.
     */
    @Builder
    SmsAuthenticator(MtanSettings mtanSettings, boolean chooseLastNumberAutomatically, String messageTemplate,
            boolean sendSmsInStealthMode, String stringResourcesFile, String defaultLanguage) {
        this.mtanSettings = mtanSettings;
        this.chooseLastNumberAutomatically = chooseLastNumberAutomatically;
        this.messageTemplate = messageTemplate;
        this.sendSmsInStealthMode = sendSmsInStealthMode;
        this.stringResourcesFile = stringResourcesFile;
        this.defaultLanguage = defaultLanguage;
    }

    /**
     * Runs after the configuration is applied and snapshots the current fields into new settings.
     * Each call replaces the service, while sessions created earlier keep the settings object they
     * were built with.
     */
    @AfterConfigActivation
    void initService() {
        service = new SmsAuthenticatorService(SmsAuthenticatorSettings.builder()
            .chooseLastNumberAutomatically(chooseLastNumberAutomatically)
            .defaultLanguage(defaultLanguage)
            .messageTemplate(messageTemplate)
            .mtanSettings(mtanSettings)
            .sendSmsInStealthMode(sendSmsInStealthMode)
            .stringResourcesFile(stringResourcesFile)
            .build());
    }

    /**
     * Returns a fresh session that starts at the IDENTIFY_USER step and carries the current
     * settings; callers pass that same session back into authenticate and getNextResult.
     */
    @Override
    public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
        return service.getAuthenticationSession();
    }

    /**
     * Runs the step loop with the caller's credential; a null session, a session of another type
     * or null credentials end in AuthenticatorException.
     */
    @Override
    public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials)
            throws AuthenticatorException {
        return service.authenticate(session, credentials);
    }

    /**
     * A constant that doesn't touch service, so it works even before initService.
     */
    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        return LegacyAuthPluginContextValue.SMS_AUTHENTICATOR;
    }

    /**
     * userData is handed on, but the service ignores it here; the result depends only on the
     * session's stored next step and the credential.
     */
    @Override
    public AuthenticationResult getNextResult(AuthenticationSession session, Credential credentials,
            Optional<PersistentUser> userData) throws AuthenticatorException {
        return service.getNextResult(session, credentials, userData);
    }

    /**
     * Used when the first factor failed. The return type is always AuthenticationFailed; the
     * service decides whether it mirrors the SEND_SMS step or reports a wrong token.
     */
    @Override
    public AuthenticationFailed getNextResultFromSimulation(AuthenticationSession session, Credential credentials,
            Optional<PersistentUser> userData) throws AuthenticatorException {
        return service.getNextResultFromSimulation(session, credentials, userData);
    }

    /**
     * True when the mTAN handler lists at least one item for the user, active or not; a handler
     * error is logged and yields false.
     */
    @Override
    public boolean hasSuitableCredential(String username) {
        return service.hasSuitableMtanItem(username);
    }

}
