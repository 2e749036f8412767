/*
 * Declares the shared settings for token tasks that render reports, such as letters, and write
 * them to files. It gathers the token data provider that supplies the tokens, the user store, the
 * report renderer, optional barcode and aggregate-report plugins, and the language attribute. It
 * also holds the file naming and directory rules and the order options that select or exclude
 * orders. The class is abstract and contains no task logic; subclasses extend it and read each
 * value through the getters. Settings are grouped for display as Basic, File Path and Advanced, in
 * that order.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.token;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.util.report.ReportRenderer;
import com.taldezo.iam.core.misc.util.report.aggregation.AggregateReport;
import com.taldezo.iam.core.misc.util.report.barcode.BarcodeGenerator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.token.TokenTaskStrategyConfig;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import lombok.Getter;
import lombok.NoArgsConstructor;

import java.io.File;
import java.util.List;

@Groups(groupSequence = {"Basic Settings", AbstractTokenReportStrategyConfig.FILE_PATH, "Advanced Settings"},
        openGroups = {"Basic Settings"})
@NoArgsConstructor
public abstract class AbstractTokenReportStrategyConfig implements TokenTaskStrategyConfig {

    // Must be a compile-time constant because Java allows only constant expressions as annotation
    // values, here in both @Groups and @GroupProperty.
    static final String FILE_PATH = "File Path Settings";

    @Getter
    @PluginProperty(description = "The token data provider plugin is used to read all tokens to be handled by this task. Should be configured to only return the tokens that should be handled by this task.",
            globalPluginReference = "globalTokenDataProvider",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private TokenDataProvider tokenDataProvider;


    // The annotation declares a default of "UNSPECIFIED", but the protected constructor marks this
    // @Nullable and stores a null exactly as given.
    @Getter
    @StringProperty(description = "Defines a short textual description of the type of the report being rendered. <br/>"
            + "The text is used in the user trail log written when a report is rendered. Please specify a text like in the examples below, so it suits the structure of the log statement it is used in.",
            exampleValues = {"password letter", "keyfile accompanying report", "mobile number registration letter"},
            defaultValue = "UNSPECIFIED",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String reportTypeShortDesc;

    // Has no @Getter: callers get the unwrapped UserStore from getUserStore, never this provider
    // object.
    @PluginProperty(description = "The user store to retrieve all user data.",
            optional = false,
            globalPluginReference = "globalUserStore")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private UserStoreProvider userStore;

    @Getter
    @PluginProperty(description = "Tells this task which generic renderer to use to render reports.", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private ReportRenderer reportRenderer;

    // Optional, and not among the protected constructor's parameters, so an instance created
    // through that constructor leaves it null.
    @Getter
    @PluginProperty(description = "<p>Optional barcode generator. If this property is configured, a barcode image and the corresponding barcode content are added to the parameter map accessible by report templates. "
            + "The following keys are defined:"
            + " <ul><li>BarcodeImage: placeholder for the barcode image.</li><li>BarcodeContent: placeholder for the barcode content.</li><li>BarcodeContentDisplay: placeholder for the barcode content in a human-readable format.</li> </ul></p>"
            + "<p><b>Tracking ID</b>: If the \"tracking ID\" field is configured in the token data provider the generated barcode content is automatically stored in the token. This is useful for future reference, e.g., for tracking active shipments.</p>",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private BarcodeGenerator barcodeGenerator;

    // Optional, and @Nullable in the constructor. It holds only an attribute name; this class does
    // not validate it.
    @Getter
    @StringProperty(description = "Tells the report task which attribute in the context data container contains the language to be used for rendering the password. "
            + "If this property is configured and if the context data container of the user has a value for this attribute, it is used when calling the report renderer plug-in.",
            optional = true,
            suggestedValues = {"language"})
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String languageAttributeName;

    // The directory checks are only declared through the FileProperty attributes. The protected
    // constructor stores any File it receives, including null, without checking it.
    @Getter
    @FileProperty(description = "Directory in the file system to put the rendered reports in. The directory is either absolute or relative to the JVMs current directory."
            + "<p>This property is not required if the renderer plugin (see separate property) does not write on the outputstream (e.g. sends it somewhere else). It is required otherwise.</p>"
            + "<p><b>Note:</b> If this property is not defined and the used renderer plugin writes on the output stream, then the result (e.g. a PDF file) is lost.</p>",
            optional = true,
            isDirectory = true,
            assureWritable = true,
            assureExistence = true,
            exampleValues = {"/var/veryprivate/token-letters", "./pdfs"})
    @GroupProperty(groupIdentifier = FILE_PATH)
    private File outputDirectory;

    // Also nullable in the constructor. Its description relies on the later move into
    // outputDirectory being atomic, which holds only when both directories are on the same file
    // system.
    @Getter
    @FileProperty(description = "A writable directory used to store partial reports.<br/>"
            + "If this property is defined, the credential reports are not directly generated into the output directory (see other property) but they are generated into this working directory and are moved to the output directory once they are done.<br/>"
            + "This helps to solve problems with processes automatically reading the rendered reports and reading partial reports during the generation process. Make sure that the working directory and the output directory reside in the same file system (if not the moving of the generated file will not be atomic).<br/>"
            + "The directory is either absolute or relative to the JVMs current directory.",
            optional = true,
            isDirectory = true,
            assureWritable = true,
            assureExistence = true,
            exampleValues = {"tmp", "under-construction", "working"})
    @GroupProperty(groupIdentifier = FILE_PATH)
    private File workingDirectory;

    // Primitive, so the no-argument constructor leaves it false, which matches its declared
    // default.
    @Getter
    @BooleanProperty(
            description = "Deletes old rendered reports of a user from the file system when a new one is rendered. Setting this  to TRUE results in at most one rendered report of this type per user and token. <br/> <b>Caution</b>: This feature will delete all reports starting with the prefix configured by property \"file-name-prefix\" and the user's name. Thus you must make sure, that different report types use different filename prefixes. ",
            defaultValue = "false",
            optional = true)
    @GroupProperty(groupIdentifier = FILE_PATH)
    private boolean deleteOldReports;

    // Required. Old-report deletion matches files by this prefix plus the user's name, so two
    // report types that share a prefix and a directory can delete each other's files.
    @Getter
    @StringProperty(
            description = "Filename prefix for rendered report files. It is important to set this to a unique value for the kind of reports generated by this task. "
                    + "When this task deletes old reports, it looks at this prefix (and the user id) in order to find out what files to delete. Thus, if this prefix is the same as for other reports and the reside in the same directory, other reports may be deleted. "
                    + "<br/> Do not use the prefix \"pwd-\" or the empty prefix if password- or tokenlist reports are stored in the same directory. The latter is used as default for token lists (matrix card) and the former for password letters. ",
            optional = false,
            exampleValues = {"token-letter", "smartcardLetter"})
    @GroupProperty(groupIdentifier = FILE_PATH)
    private String fileNamePrefix;

    @Getter
    @StringProperty(
            description = "Filename suffix for rendered report files. The indicated suffix is appended to the generated reports. This may be required if the files are processed (e.g. printed) by another process (manual or automatic). ",
            optional = false,
            suggestedValues = {".pdf", ".docx", ".txt"})
    @GroupProperty(groupIdentifier = FILE_PATH)
    private String fileNameSuffix;

    // Optional and, like barcodeGenerator, left null by the protected constructor.
    @Getter
    @PluginProperty(description = "Optional property to describe an aggregate report over all generated reports in a batch. If none is configured, no aggregate report will be generated.",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private AggregateReport aggregateReport;

    // An element may hold several comma-separated options; for this list, every option in that
    // element must be set before the order is handled.
    @Getter
    @StringListProperty(
            description = "Order options that have to be set for this task to handle the order. Leave empty handle all orders with the \"order new\" flag set. Several options can be comma-separated, in which case ALL listed options must be set for an order to be handled.",
            optional = true,
            exampleElements = {"online", "local,direct"})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<String> requiredOrderOptions;

    // The reverse rule of requiredOrderOptions: any single option in an element is enough to
    // exclude the order.
    @Getter
    @StringListProperty(
            description = "Order options that, if set, will exclude the order from being handled by this task. Leave empty to not exclude any orders. Several options can be comma-separated, in which case ANY listed option excludes the order from being handled by this task.",
            optional = true,
            exampleElements = {"offline", "offline,remote"})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<String> excludingOrderOptions;

    // Unwraps the configured provider on every call instead of caching the store. If the provider
    // is null, for example when a subclass built through the no-argument constructor was never
    // filled, this throws NullPointerException.
    public UserStore getUserStore() {
        return userStore.getUserStore();
    }

    // Sets every field except barcodeGenerator and aggregateReport, which stay null. Being
    // protected, it is reachable only from subclasses and from classes in the same package. No
    // defaults are applied, so a null reportTypeShortDesc stays null instead of becoming
    // "UNSPECIFIED".
    @VisibleForTesting
    protected AbstractTokenReportStrategyConfig(
            TokenDataProvider tokenDataProvider,
            @Nullable String reportTypeShortDesc,
            UserStoreProvider userStore,
            String fileNamePrefix,
            String fileNameSuffix,
            ReportRenderer reportRenderer,
            @Nullable String languageAttributeName,
            @Nullable File workingDirectory,
            @Nullable File outputDirectory,
            boolean deleteOldReports,
            List<String> requiredOrderOptions,
            List<String> excludingOrderOptions) {
        this.tokenDataProvider = tokenDataProvider;
        this.reportTypeShortDesc = reportTypeShortDesc;
        this.userStore = userStore;
        this.fileNamePrefix = fileNamePrefix;
        this.fileNameSuffix = fileNameSuffix;
        this.reportRenderer = reportRenderer;
        this.languageAttributeName = languageAttributeName;
        this.workingDirectory = workingDirectory;
        this.outputDirectory = outputDirectory;
        this.deleteOldReports = deleteOldReports;
        // Both lists are kept by reference, not copied, so later changes to a caller's list show
        // up through the getters.
        this.requiredOrderOptions = requiredOrderOptions;
        this.excludingOrderOptions = excludingOrderOptions;
    }

}
