/*
 * Looks up a user by name and builds report parameters from their context data plus name, current
 * date, token serial id and order info. It then renders the letter into a temporary file and mails
 * that file as an attachment. The configured persister, renderer and email service do the lookup,
 * rendering and sending; this class wires them together and maps their failures to IOException or
 * EmailServiceException. The temporary file exists only during one call and is deleted whether the
 * call succeeds or fails. A static validator rejects a configured recipient that InternetAddress
 * cannot parse.
 */
package com.taldezo.iam.admin.application.configuration.vasco;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.renderer.util.TokenOrderInfoUtils;
import com.taldezo.iam.core.misc.util.report.ReportRenderer;
import com.taldezo.iam.core.misc.util.report.ReportRendererException;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.google.common.base.Strings;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Renders a Vasco token letter using a report renderer plug-in and sends it as an email attachment
 * to the configured recipient address.
 *
 * <p/>
 * The report parameters contain the user's context data, the user name ({@code username}),
 * the current date ({@code DateString}), the token serial id ({@code serial-id}) and the token order information.
 * If {@link #languageAttributeName} is configured, the value of that context data attribute is passed
 * to the report renderer as the language.
 *
 * <p/>
 * The email is sent using an email service plug-in. This defines from what email address
 * the email is sent, what mail server is used for sending and whether the email should be
 * signed or not.
 *
 * <p/>
 * The subject and text of the email are also configurable.
 *
 * <p/>
 * This plug-in logs the following user trail entries:
 * <ul>
 * <li/>{@code Generated Vasco letter.}
 * <li/>{@code Vasco letter successfully generated and sent as mail attachment to <recipient>.}
 * </ul>
 */
@Plugin(description = "Configuration settings for the generation of Vasco letters.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VascoLetterGenerator {
    /**
     * FastDateFormat is thread-safe, so one shared instance serves concurrent calls; the pattern
     * gives two-digit day and month and a four-digit year, separated by dots.
     */
    private static final FastDateFormat LETTER_DATE_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy");
    private static final String SERIAL_ID_PARAM = "serial-id";

    /**
     * Renders the letter, and also supplies the file suffix when fileNameSuffix is null or empty.
     */
    @PluginProperty(description = "Tells this task which generic renderer to use to render reports.", optional = false)
    private ReportRenderer reportRenderer;

    @StringProperty(
        description = "Filename suffix for rendered report files. The indicated suffix is appended to the generated reports."
            + " This may be required if the files are processed (e.g. printed) by another process (manual or automatic). ",
        optional = true,
        suggestedValues = {".pdf", ".txt"})
    private String fileNameSuffix;

    @PluginProperty(description = "The user persister plug-in used to load and store user information. ", optional = false)
    private UserPersister userPersister;

    @StringProperty(
        description = "The recipient's email address.",
        exampleValues = {"admin@company.example", "authserver@intranet.example"},
        optional = false)
    private String recipientEmailAddress;

    /**
     * Holds the same text as the recipientEmailAddress field's name, under which the validator
     * reads the configured value.
     */
    private static final String RECIPIENT_EMAIL_ADDRESS_FIELD = "recipientEmailAddress";

    /**
     * When unset, or when the user has no value for it, the renderer receives a null language.
     */
    @StringProperty(
        description = "Tells the report renderer which attribute in the context data container contains the language to be used." +
            " If this property is configured and if the context data container of the user has a value" +
            " for this attribute, it is used when calling the report renderer plug-in.",
        optional = true,
        suggestedValues = "language")
    private String languageAttributeName;

    @StringProperty(description = "The subject of the email to be sent.",
        isMultiLineText = false,
        optional = true,
        defaultValue = "Vasco Token activation")
    private String emailSubject;

    @StringProperty(description = "The body of the email to be sent.",
        isMultiLineText = true,
        optional = true,
        defaultValue = "Please refer to the attached document for token details.")
    private String emailBody;

    @PluginProperty(
        description = "Email service plugin. This defines what mail server is used for sending the email." +
            " It also defines the sender address and whether the email should be signed or not.",
        optional = false)
    private EmailService emailService;

    /**
     * Both arguments must be non-null. Any failure while loading the user is wrapped as
     * IOException before any file is created. After rendering, a first user-trail entry is
     * written; after sending, a second one is written. Render errors become IOException, and an
     * unparsable recipient becomes EmailServiceException.
     */
    public void renderAndSendReport(VascoToken token, String username) throws IOException, EmailServiceException {
        Objects.requireNonNull(token, "Token must not be null.");
        Objects.requireNonNull(username, "Username must not be null.");
        final PersistentUser user;
        try {
            user = userPersister.getPersistentUserByName(username);
        } catch (Exception e) {
            throw new IOException("Error while retrieving user.", e);
        }

        Map<String, Object> parameters = new HashMap<>();
        // Context data goes in first so the fixed keys put afterwards override any context
        // attribute with the same name. For example, a context attribute "username" is replaced by
        // the user's real name.
        parameters.putAll(user.getContextData());
        parameters.put("username", user.getName());
        // The date is the moment this call runs, formatted with dots.
        parameters.put("DateString", LETTER_DATE_FORMAT.format(new Date()));
        parameters.put(SERIAL_ID_PARAM, token.getSerialId());
        // The order user and order date of this user's assignment feed the order information that
        // TokenOrderInfoUtils adds to the parameters.
        TokenAssignment assignment = token.getAssignmentForUser(user.getName());
        TokenOrderInfoUtils.addOrderInfo(parameters, assignment.getOrderNewUser(), assignment.getOrderNewDate());

        final String language;
        // Any non-null attribute value is passed on as its toString text; otherwise the language
        // stays null.
        if (languageAttributeName != null) {
            final Object languageValue = user.getContextDataValue(languageAttributeName);
            language = languageValue == null ? null : languageValue.toString();
        } else {
            language = null;
        }

        // The suffix sets the temporary file's extension; for example, a configured "pdf" yields a
        // name ending in ".pdf".
        final Path file = Files.createTempFile("vascoTokenLetter", fileNameSuffix());
        // The renderer writes straight into the file. The stream is closed before the catch blocks
        // run, and the finally block removes the file afterwards.
        try (OutputStream out = Files.newOutputStream(file)) {
            reportRenderer.renderReport(language, parameters, out);

            final String shortDesc = "Vasco letter";
            // This entry is written before sending, so it is present even when mailing fails.
            UserTrailLogger.log(user.getName(), "Generated " + shortDesc + ".");

            // Passes one recipient, two empty lists, the subject, the body, false, and the
            // rendered file; parsing recipientEmailAddress may throw AddressException, which is
            // handled below.
            emailService.sendEmail(List.of(new InternetAddress(recipientEmailAddress)),
                List.of(),
                List.of(),
                emailSubject,
                emailBody,
                false,
                file.toFile());

            // Written only after sendEmail returns without throwing.
            UserTrailLogger.log(user.getName(),
                "Vasco letter successfully generated and sent as mail attachment to " + recipientEmailAddress + ".");
        } catch (ReportRendererException e) {
            // Renderer failures surface as IOException, one of the method's declared exceptions.
            throw new IOException("Error while rendering report.", e);
        } catch (AddressException e) {
            // An unparsable recipient address is reported as an email failure.
            throw new EmailServiceException("Error while sending email.", e);
        } finally {
            // The quiet delete ignores its own errors, so cleanup never replaces an exception
            // thrown above.
            FileUtils.deleteQuietly(file.toFile());
        }
    }

    /**
     * A null or empty configured suffix falls back to the renderer's own suffix. Otherwise a dot
     * is prepended, case-sensitively, only when absent, so "pdf" and ".pdf" both give ".pdf".
     */
    private String fileNameSuffix() {
        if (Strings.isNullOrEmpty(fileNameSuffix)) {
            return reportRenderer.fileNameSuffix();
        } else {
            return org.apache.commons.lang3.Strings.CS.prependIfMissing(fileNameSuffix, ".");
        }
    }

    /**
     * Configuration-time check; it only delegates the recipient address check.
     */
    @ConfigurationValidator
    public static void validateConfig(PluginConfiguration config,
        ConfigurationEnvironment env,
        ConfigurationContext context,
        Environment validationEnvironment) throws ConfigurationException {

        checkEmailAddress(config, env, context);
    }

    /**
     * Reads the effective configured value of the recipient property and builds an InternetAddress
     * only to make it parse; the object is discarded. A parse failure becomes a
     * PropertyConstraintViolationException tied to that property and its configuration.
     */
    private static void checkEmailAddress(PluginConfiguration config,
        ConfigurationEnvironment env,
        ConfigurationContext context) throws ConfigurationException {
        try {
            //noinspection ResultOfObjectAllocationIgnored
            new InternetAddress(StringPropertyValueReader.effectiveStringConfigValue(config, RECIPIENT_EMAIL_ADDRESS_FIELD, env, context));
        } catch (AddressException e) {
            throw new PropertyConstraintViolationException(RECIPIENT_EMAIL_ADDRESS_FIELD, config, env, context, "Invalid email address.", e);
        }
    }
}
