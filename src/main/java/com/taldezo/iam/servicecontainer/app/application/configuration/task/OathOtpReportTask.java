/*
 * Generates OATH OTP enrollment letters as a configurable task plug-in whose injected properties
 * are copied into one HmacOtpConfigBean, which is handed to the inherited initialize. For each
 * credential reported, fillAdditionalMapParameters makes sure the credential holds encrypted OTP
 * data, creating it if absent. It then decrypts the shared secret and adds a QR code image and the
 * Base32 secret to the renderer's parameter map. Whether the QR URL carries a counter depends on
 * the settings being event-based rather than time-based. A static validator rejects setups where
 * no credential iterator is configured and the persister from the OATH OTP settings cannot serve
 * as one.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OtpCredBeanData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialIterator;
import com.taldezo.iam.core.misc.util.oathotp.OathOtpCredentialGenerator;
import com.taldezo.iam.core.misc.util.oathotp.OathOtpUtilities;
import com.taldezo.iam.core.misc.util.qrcode.QrCodeUtilities;
import com.taldezo.iam.core.misc.util.report.ReportRenderer;
import com.taldezo.iam.core.misc.util.report.ReportRendererException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.security.util.crypto.EncryptionException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.Optional;

/**
 * Task plug-in that iterates over the credential records to generate OATH OTP letters for the users (if needed).
 */
@Plugin(displayName = "OATH OTP Letter Task", description = "This task plug-in iterates over user or credential records and - if certain conditions are met - executes a report renderer on the user (or credential). It can produce letters for initialization of newly issued (software) OATH OTP tokens (time-based and event-based)." + "<p>" + //
        "The task uses a user iterator plug-in to go through the set of users or credential records and looks at a specific flag telling this plug-in that a report should be rendered for the user (or credential). If the flag is set, the \"delivery security gap\" is checked: This is the minimum amount of time there must be between two reports being generated for one and the same user. If this check is ok, the configured report renderer is called and the flag reset." + //
        "</p><i>Note:</i> This generates letters with QR codes. This 2-D barcode pictures are a convenient way for initializing/provisioning of the mobile phone software application 'Google Authenticator'.")
@PluginLicenseRestriction(moduleAffiliation = {OathOtpReportTask.MOBILE_OTP, "OathOtp"})
@Groups(groupSequence = {"Basic Settings", OathOtpReportTask.REPORT_PROPERTY_SETTINGS,
        "Advanced Settings"}, openGroups = {"Basic Settings",
                OathOtpReportTask.REPORT_PROPERTY_SETTINGS})
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OathOtpReportTask extends AbstractCredentialReportTask {
    
    private static final ELogger LOG = ELoggerFactory.getLogger(OathOtpReportTask.class);

    // Group name shared by the @Groups declaration and every report-related property, so they
    // appear together and are listed among the groups opened by default.
    static final String REPORT_PROPERTY_SETTINGS = "Report Generator Settings";

    // Module name accepted by the license restriction alongside "OathOtp".
    static final String MOBILE_OTP = "MobileOTP";

    // Parameter map key under which fillAdditionalMapParameters stores the QR code as a
    // BufferedImage.
    public  static final String QR_PIC_PARAM = "qr-pic";
    
    // Parameter map key for the Base32 form of the shared secret, the same value that is encoded
    // into the QR code URL.
    public  static final String G_BASE32_PARAM = "gbase32";

    // Supplies the encryption password, the organization label, the time- or event-based mode and
    // the credential persister used throughout this class.
    @PluginProperty(displayName = "OATH OTP Settings", description = "The OATH OTP settings.", globalPluginReference = "globalOathOtpSettings", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private OathOtpSettings oathOtpSettings;

    // When left null, getCredentialIterator falls back to the credential persister of the OATH OTP
    // settings, which validateConfiguration then requires to implement CredentialIterator.
    @PluginProperty(description = "The credential iterator plug-in used to iterate over a set or credential structures. " + //
            "For efficiency reasons it makes sense to limit the set of credential structures returned by this plug-in as much as possible. It is usually a good idea to already include the \"order-credential\" flag already in the additional where clause of the iterator plug-in. Like this, this plug-in only gets the \"interesting\" records." //
            + "<br/>" + "If this property is not specified, the credential persister plugin (referenced in the OATH OTP settings) is used to iterate over the credentials.", //
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private CredentialIterator credentialIterator;

    @PluginProperty(description = "Renderer plugin used to generate the reports (PDFs, etc) for the OATH OTP token.", optional = false)
    @GroupProperty(groupIdentifier = REPORT_PROPERTY_SETTINGS)
    private ReportRenderer reportRenderer;

    // Copied unchanged into the config bean by initializeConfigBean; as a primitive int it is 0
    // whenever no value is set, including when built through the builder.
    @IntegerProperty(description = "Specifies the minimum number of days there must be between two reports being generated for the same user. "
                    + "This delivery gap tries to prevent that a user gets - as an example - a password letter and a token within a short amount of time resulting in a security risk because both letters are handled at the same time (e.g. by the postal service)."
                    + "<br/>"
                    + "This feature only works correct, if the underlying credential persister knows about the other credentials delivery timestamps. Make sure these are properly configured for the credential persister."
                    + "<br/>" + "Not setting this property turns this feature off.", //
            minValue = 0, exampleValues = { 0, 3, 5 }, optional = true, defaultValue = 0)
    @GroupProperty(groupIdentifier = REPORT_PROPERTY_SETTINGS)
    private int deliverySecurityGap;

    @StringProperty(description = "Tells the report task which attribute in the context data container contains the language to be used for rendering the password. " + "If this property is configured and if the context data container of the user has a value for this attribute, it is used when calling the report renderer plug-in.",  //
            suggestedValues = "language", optional = false)
    @GroupProperty(groupIdentifier = REPORT_PROPERTY_SETTINGS)
    private String languageAttributeName;

    @FileProperty(description = "A writable directory used to store partial reports."//
            + "<br/>" + "If this property is defined, the credential reports are not directly generated into the output directory (see other property) but they are generated into this working directory and are moved to the output directory once they are done."
            + "<br/>" + "This helps to solve problems with processes automatically reading the rendered reports and reading partial reports during the generation process. Make sure that the working directory and the output directory reside in the same file system (if not the moving of the generated file will not be atomic)." //
            + "<br/>" + "The directory is either absolute or relative to the JVMs current directory.", //
            optional = true, isDirectory = true, assureWritable = true, assureExistence = true, exampleValues = { "tmp", "under-construction", "working" })
    @GroupProperty(groupIdentifier = REPORT_PROPERTY_SETTINGS)
    private File workingDirectory;

    @FileProperty(description = "Directory in the file system to put the rendered reports in. The directory is either absolute or relative to the JVMs current directory."
            + "<p>This property is not required if the renderer plugin (see separate property) does not write on the output stream (e.g. sends it somewhere else). It is required otherwise.</p>"
            + "<p><b>Note:</b> If this property is not defined and the used renderer plugin writes on the output stream, then the result (e.g. a PDF file) is lost.</p>", //
            exampleValues = { "/var/veryprivate/token-letters", "./pdfs" }, optional = true, isDirectory = true, assureWritable = true, assureExistence = true)
    @GroupProperty(groupIdentifier = REPORT_PROPERTY_SETTINGS)
    private File outputDirectory;

    @StringProperty(description = "Filename prefix for rendered report files. "
                    + "It is important to set this to a unique value for the kind of reports generated by this task. "
                    + "When this task deletes old reports, it looks at this prefix (and the user id) in order to find out what files to delete. Thus, if this prefix is the same as for other reports and the reside in the same directory, other reports may be deleted. "
                    + "<br/> Do not use the prefix \"pwd-\" or the empty prefix if password- or tokenlist reports are stored in the same directory. The latter is used as default for token lists (matrix card) and the former for password letters. ",
            suggestedValues = "oathotp-letter", optional = false)
    @GroupProperty(groupIdentifier = REPORT_PROPERTY_SETTINGS)
    private String fileNamePrefix;

    @StringProperty(description = "Filename suffix for rendered report files. " + "The indicated suffix is appended to the generated reports. This may be required if the files are processed (e.g. printed) by another process (manual or automatic). ", //
            suggestedValues = { ".pdf", ".txt" }, optional = true)
    @GroupProperty(groupIdentifier = REPORT_PROPERTY_SETTINGS)
    private String fileNameSuffix;

    @BooleanProperty(description = "Deletes old rendered reports of a user from the file system when a new one is rendered. " + //
            "Setting this  to TRUE results in at most one rendered report of this type per user. " + //
            "<br/> <b>Caution</b>: This feature will delete all reports starting with the prefix configured by property \"file-name-prefix\" and the user's name. Thus you must make sure, that different report types use different filename prefixes. ", //
            defaultValue = "false", optional = true)
    @GroupProperty(groupIdentifier = REPORT_PROPERTY_SETTINGS)
    private boolean deleteOldReports;

    // Single bean created with the task and refilled by each initializeConfigBean call;
    // getConfigBean returns it, so its counterBased stays null until initialization has run.
    private final HmacOtpConfigBean configBean = new HmacOtpConfigBean();

    // Precondition: initializeConfigBean must have run, because getCounterBased() is unboxed below
    // and is null before that. May also set new data on cb's current credential.
    @Override
    protected void fillAdditionalMapParameters(String uid, CredentialBean cb, Map<String, Object> params)
            throws ReportRendererException {

        // The guard avoids building the concatenated message when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("User: " + uid + " CredentialBean: " + cb);
        }
        // Null data means no OTP secret exists yet for this credential, so one is created below.
        String data = cb.getInitializedCurrent().getStringData();
        if (data == null) {
            final Result<String, EncryptionException> result = OathOtpCredentialGenerator
                    .generateCredData(oathOtpSettings.getPassword());
            // Generation failure is wrapped in ReportRendererException with the
            // EncryptionException as cause, so no letter is rendered without a secret.
            if (result.isFailure()) {
                throw new ReportRendererException(
                        "Could not encrypt shared secret for user: " + result.getFailure().getMessage(),
                        result.getFailure());
            }
            data = result.get();
            // The new data is set on cb's current credential and then used for this letter, so the
            // letter matches what cb now holds.
            cb.getCurrent().setData(data);
        }
        // Parses the data, whether loaded or just generated; the shared secret inside remains
        // encrypted until decryptSharedSecret is called.
        final OtpCredBeanData otp = OtpCredBeanData.deserialize(data);
        try {
            // Decrypts with the same settings password that generateCredData used, then Base32
            // encodes the raw secret for the authenticator app.
            final String base32SharedSecret = OathOtpUtilities.encodeBase32ForGoogleAuthenticator(
                    otp.decryptSharedSecret(oathOtpSettings.getPassword()));
            // construct qr url
            final String label = oathOtpSettings.getOrganizationLabel(cb);
            // Counter-based tokens pass the stored counter, time-based ones an empty Optional, so
            // only event-based URLs carry a counter; for example counterBased true with counter 5
            // passes Optional.of(5L).
            final String qrUrl = OathOtpUtilities.constructOathOtpQrUrl(uid, label, base32SharedSecret,
                    getConfigBean().getCounterBased().booleanValue() ? Optional.of(Long.valueOf(otp.getCounter()))
                            : Optional.empty());
            // The QR image is 300 by 300 pixels; a ViolationException from its creation is
            // rewrapped with the uid in the message.
            try {
                // create qr image
                final BufferedImage image = QrCodeUtilities.createQrCodeImage(qrUrl, 300, 300);
                // place it into the parameter map
                params.put(QR_PIC_PARAM, image);
            } catch (ViolationException e) {
                throw new ReportRendererException("Could not create QR image for user " + uid, e);
            }
            // Reached only after the image was added, so on any failure above neither key is
            // placed in params.
            params.put(G_BASE32_PARAM, base32SharedSecret);
        } catch (DecryptionException e) {
            throw new ReportRendererException("Could not decrypt shared secret for user " + uid, e);
        }
    }

    // Covariant return of the concrete bean lets fillAdditionalMapParameters read counterBased
    // without a cast.
    @Override
    public HmacOtpConfigBean getConfigBean() {
        return configBean;
    }

    // Copies each configured property into configBean and then passes it to super.initialize;
    // calling it again overwrites every value, including iterator and persister.
    @Override
    protected CredentialReportTaskConfigBean initializeConfigBean() {
        configBean.setContextDataOrganizationLabel(oathOtpSettings.getOrgLabelContextProperty());
        configBean.setDefaultOrganizationLabel(oathOtpSettings.getOrgLabelDefault());
        // counterBased is the inverse of the time-based flag, so event-based settings yield true.
        configBean.setCounterBased(!oathOtpSettings.isTimeBased());
        // Resolves the iterator fallback here, so oathOtpSettings must already be injected when
        // this runs.
        configBean.setCredentialIterator(getCredentialIterator());
        configBean.setCredentialPersister(oathOtpSettings.getCredentialPersister());
        configBean.setDeleteOldReports(deleteOldReports);
        configBean.setDeliverySecurityGap(deliverySecurityGap);
        configBean.setFileNamePrefix(fileNamePrefix);
        configBean.setFileNameSuffix(fileNameSuffix);
        configBean.setLanguageAttributeName(languageAttributeName);
        configBean.setOutputDirectory(outputDirectory);
        configBean.setReportRenderer(reportRenderer);
        configBean.setWorkingDirectory(workingDirectory);

        // Base initialization runs only after all fields are filled, so it sees the complete
        // configuration.
        super.initialize(configBean);
        return configBean;
    }

    // Lifecycle hook that builds the config bean once properties are injected; without it
    // getCounterBased() would still be null during report generation.
    @AfterConfigActivation
    void afterConfigActivation() {
        initializeConfigBean();
    }

    // The cast throws ClassCastException if the persister is not a CredentialIterator;
    // validateConfiguration rejects such setups when no iterator is configured.
    private CredentialIterator getCredentialIterator() {
        return (credentialIterator == null) ? (CredentialIterator) oathOtpSettings.getCredentialPersister()
                : credentialIterator;
    }

    // Writes one user-trail entry per uid with a fixed message.
    @Override
    public void logUserTrailLog(String uid) {
        UserTrailLogger.log(uid, "Generated OATH OTP registration letter");
    }

    public static class HmacOtpConfigBean extends CredentialReportTaskConfigBean {
        /**
         * Boxed, so it is null until setCounterBased is called; code unboxing it depends on
         * initializeConfigBean having run first.
         */
        private Boolean counterBased;
        private String contextDataOrganizationLabel;
        private String defaultOrganizationLabel;

        protected Boolean getCounterBased() {
            return counterBased;
        }

        protected void setCounterBased(Boolean counterBased) {
            this.counterBased = counterBased;
        }

        protected String getContextDataOrganizationLabel() {
            return contextDataOrganizationLabel;
        }

        protected void setContextDataOrganizationLabel(String contextDataOrganizationLabel) {
            this.contextDataOrganizationLabel = contextDataOrganizationLabel;
        }

        protected String getDefaultOrganizationLabel() {
            return defaultOrganizationLabel;
        }

        protected void setDefaultOrganizationLabel(String defaultOrganizationLabel) {
            this.defaultOrganizationLabel = defaultOrganizationLabel;
        }
    }

    // Works on the plug-in configuration rather than on an instance, and checks only the
    // credential iterator requirement; it returns normally when that is met.
    @ConfigurationValidator
    static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {

        // Uses the effective value as resolved through env and context, so an iterator supplied
        // that way also satisfies the check.
        if (PluginPropertyValueReader.effectivePluginPropertyValue(config, "credentialIterator", env, context) != null) {
            // if the task has a configured credential iterator, then everything is fine
            return;
        }

        // if there is no credential iterator, then the credential persister of the
        // oath otp settings must implement the interface CredentialIterator
        PluginConfiguration oathOtpSettingsConfig = PluginPropertyValueReader
                .effectivePluginPropertyValue(config, "oathOtpSettings", env, context);
        // Resolves one level deeper, taking the credentialPersister property from inside the
        // resolved oathOtpSettings configuration.
        PluginConfiguration credPersisterConfig = PluginPropertyValueReader
                .effectivePluginPropertyValue(oathOtpSettingsConfig, "credentialPersister", env, context);
        Class<?> credPersisterPluginClass;
        try {
            // Loading the class can fail with InitializeException, which is reported against
            // credentialPersister of the settings configuration rather than against this task.
            credPersisterPluginClass = credPersisterConfig.getPluginClass();
        } catch (InitializeException e) {
            throw new PropertyConstraintViolationException("credentialPersister", oathOtpSettingsConfig, env, context,
                    "Could not load class " + "\"" + credPersisterConfig.getPluginClassName()
                            + "\" of configured credential persister plugin (property \"credentialPersister\"): "
                            + e.getMessage(),
                    e);
        }
        // Checks the configured plugin class, not an instance, which covers the same condition as
        // the cast in getCredentialIterator; the violation is reported on this task's
        // credentialIterator property.
        if (!CredentialIterator.class.isAssignableFrom(credPersisterPluginClass)) {
            throw new PropertyConstraintViolationException("credentialIterator", config, env, context,
                    "If no credential iterator is defined, the credential persister configured in property "
                            + "\"oathOtpSettings\"" + " must implement the " + "\""
                            + CredentialIterator.class.getSimpleName() + "\"" + " interface.");
        }
    }
}
