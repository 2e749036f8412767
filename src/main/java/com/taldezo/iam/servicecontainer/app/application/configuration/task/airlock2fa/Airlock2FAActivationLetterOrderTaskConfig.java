/*
 * Holds the plugin configuration for batch processing of Airlock 2FA activation letter orders and
 * hands it to a factory that builds the task logic. The plugin framework fills the fields from the
 * annotated properties; the Lombok builder or all-args constructor can also set them. Getters
 * expose the settings, renderer, directories and language attribute to the task that getLogic
 * builds. getUserStore resolves the store through its provider on each call, and
 * getEnrollmentValidity turns the configured seconds into a Duration. Because getLogic passes this
 * instance, the built task reads these same configuration values.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.airlock2fa;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.util.report.ReportRenderer;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.taldezo.iam.servicecontainer.app.infrastructure.airlock2fa.Airlock2FAActivationLetterOrderTaskFactory;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.io.File;
import java.time.Duration;

@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "Airlock 2FA Activation Letter Task", description =
        "<p>Settings to batch process Airlock 2FA activation letter orders. " + "Each order will generate at most one " +
        "activation letter. " + "No activation letter will be generated for a permanently disabled Airlock 2FA account. " +
        "Each order will be deleted after being processed.</p>" +
        "<p>An Airlock 2FA letter contains a QR code to be scanned and is typically necessary for the registration of the first Airlock 2FA device.</p>" +
        "<p>Note that once the letter is generated, Airlock IAM is no longer involved in the activation of a user's device. " +
        "This implies in particular, that a user who has been locked out after the generation of an activation letter could " +
        "still use it to successfully register an Airlock 2FA device. Login will of course remain impossible as long " +
        "the the user is locked out.</p>")
public final class Airlock2FAActivationLetterOrderTaskConfig implements TaskConfig {

    /**
     * Required, and bound to the global plugin reference named globalAirlock2FASettings. A Lombok
     * getter exposes it to the task.
     */
    @PluginProperty(displayName = "Airlock 2FA Settings", description = "Settings of Airlock 2FA.", optional = false,
            globalPluginReference = "globalAirlock2FASettings")
    @Getter
    private Airlock2FASettings airlock2faSettings;

    /**
     * Kept as a provider rather than a store, and it has no Lombok getter. Callers get the store
     * itself through getUserStore.
     */
    @PluginProperty(description = "The user store to retrieve all user data.", optional = false,
            globalPluginReference = "globalUserStore")
    private UserStoreProvider userStore;

    /**
     * <p>The renderer for the letters.</p>
     * <p>The following placeholder can be used in addition to the normal per-user placeholders:</p>
     * <ul><li><code>${activationQRCode}</code> - QR code image for the activation</li></ul>
     * <p>Image size can be adjusted by using an extended pattern in the PDF template:</p>
     * <code>&#36;{activationQRCode,imageSize,<i>width in points</i>,<i>height in points</i>}</code>
     */
    @PluginProperty(description = "Defines how activation letters (e.g. PDFs) are rendered.<p>" + "The following placeholders can be used in the templates" +
            "<ul>" + "<li><code>${<i>User Context Data Name</i>}</code> - context data of the user.</li>" +
            "<li><code>${activationQRCode}</code> - QR code image for the activation. " +
            "Image size in document can be adjusted: " +
            "<code>${activationQRCode,imageSize,<i>width in points</i>,<i>height in points</i>}</code></li>" +
            "<li><code>${expires}</code> - expiring date of the activation. " +
            "Can be used with extended format (e.g. <code>${expires,date,short}</code>)</li>" +
            "<li><code>${activationCodeShort}</code> - Short 16-digit activation code as an additional option for the activation." +
            "</li>" + "</ul></p>", optional = false)
    @Getter
    private ReportRenderer renderer;

    /**
     * Optional, and unlike outputDirectory its annotation also asks for a writable, existing
     * directory.
     */
    @FileProperty(description = "A writable directory used to store a partially rendered activation letter.<br/>" +
            "If this property is defined, activation letters are not directly generated into the " +
            "output directory (see other property) but they " +
            "are generated into this working directory and are then moved into the output directory once they are done.<br/>" +
            "This helps to solve problems with processes that automatically read the rendered activation letters " +
            "and therefore might not see the fully rendered result. " +
            "Make sure that the working directory and the output directory reside in the same file system " +
            "(otherwise the moving of the generated file will not be atomic).<br/>" +
            "The directory is either absolute or relative to the JVMs current directory.", optional = true, isDirectory = true,
            assureWritable = true, assureExistence = true, exampleValues = { "tmp", "under-construction", "working" })
    @Getter
    private File workingDirectory;

    /**
     * Required. Its annotation asks only that it exist, not that it be writable or a directory.
     */
    @FileProperty(description = "The directory where the printable letters will be stored.", optional = false,
            exampleValues = { "/var/airlock/letters", "./pdfs" }, assureExistence = true)
    @Getter
    private File outputDirectory;

    /**
     * Optional with no default, so it may be null. The value language is only a suggestion.
     */
    @StringProperty(displayName = "Language Context Data Name",
            description = "The user's context data attribute containing its language. " +
            "The language is used to choose the template in the renderer. " +
            "If left empty, the default template will be used.", optional = true, suggestedValues = "language")
    @Getter
    private String languageContextDataName;

    /**
     * Seven days in seconds: 7 * 24 * 60 * 60 = 604800. It serves as both the example value and
     * the default of the validity property.
     */
    private static final int EXAMPLE_ENROLLMENT_VALIDITY = 7 * 24 * 60 * 60;

    /**
     * The allowed range is 60 seconds to 90 days (7776000 seconds). As a primitive int, the field
     * holds 0 when it is built through the builder without this value or through the no-args
     * constructor.
     */
    @IntegerProperty(displayName = "Enrollment Validity [s]",
            description = "The duration (in seconds) an enrollment code should be valid." +
            "<p><b>Note:</b> This value is only used for the validity of the QR code in the enrollment letter " +
            "and does not affect enrollment self-services.</p>", optional = true,
            exampleValues = EXAMPLE_ENROLLMENT_VALIDITY, defaultValue = EXAMPLE_ENROLLMENT_VALIDITY,
            minValue = 60, maxValue = 90 * 24 * 60 * 60)
    private int enrollmentValidityInSeconds;

    /**
     * Delegates to the provider on every call, so it throws NullPointerException if userStore was
     * never set.
     */
    public UserStore getUserStore() {
        return userStore.getUserStore();
    }

    /**
     * For example, the default 604800 seconds gives a Duration of 7 days, and an unset field of 0
     * gives Duration.ZERO.
     */
    public Duration getEnrollmentValidity() {
        return Duration.ofSeconds(enrollmentValidityInSeconds);
    }

    @Override
    public Task getLogic() {
        // Each call delegates to the factory and passes this configuration as the source of all
        // settings.
        return Airlock2FAActivationLetterOrderTaskFactory.airlock2FAActivationLetterOrderTask(this);
    }
}
