/*
 * Configures a report task whose annotated properties are copied into a shared config bean that
 * the superclass uses to iterate credentials, check the delivery gap and render reports. After
 * configuration activation, afterConfigActivation calls initializeConfigBean, which fills the bean
 * and passes it to the superclass's initialize method; until then the bean holds none of the
 * configured values. getConfigBean returns that same bean instance, so the superclass and this
 * class read one shared state. For each rendered report, logUserTrailLog writes a user trail entry
 * whose wording depends on reportTypeShortDesc, and fillAdditionalMapParameters adds nothing to
 * the renderer's parameters.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialIterator;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.util.report.ReportRenderer;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.io.File;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Server task that iterates over users (or credential data structures) and, for those flagged for a report, generates a letter (or usually any document) by calling a {@link ReportRenderer}.
 * <br>Note that this class uses a {@link CredentialIterator} and a {@link CredentialPersister} instance.
 */
@Plugin(
    description = "This task plug-in iterates over user or credential records and - if certain conditions are met - executes a report renderer on the user (or credential). It is thought "
        + "to produce for example letters for newly issued tokens or other credentials."
        + "<p>The task uses a user iterator plug-in to go through the set of users or credential records and looks at a specific flag telling this plug-in that a report should be rendered for the user (or credential). "
        + "If the flag is set, the \"delivery security gap\" is checked: This is the minimum amount of time there must be between two reports being generated for one and the same user. If this check is ok, the configured "
        + "report renderer is called and the flag reset.</p>" + "<i>Note:</i>: There are special tasks for generating password letters (<class>PasswordBatchTask</class>) and matrix cards/TAN lists (<class>TanBatchTask</class>)."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CredentialReportTask extends AbstractCredentialReportTask {

    /**
     * Inserted between "Generated " and "." in the user trail message, so a value such as
     * "password letter" yields "Generated password letter."; a blank value switches to the generic
     * message.
     */
    @StringProperty(
        description = "Defines a short textual description of the type of the report being rendered. <br/>"
            + "The text is used in the user trail log written when a report is rendered. Please specify a text like in the examples below, so it suits the structure "
            + "of the log statement it is used in.<br/>If this property is not specified, a general statement will be logged.",
        exampleValues = { "password letter", "keyfile accompanying report", "mobile number registration letter" },
        optional = true
    )
    private String reportTypeShortDesc;

    /**
     * Required; handed to the superclass through the config bean to load and store credential
     * structures.
     */
    @PluginProperty(
        description = "The credential persister plug-in is used to read and store credential data structures.",
        optional = false
    )
    private CredentialPersister credentialPersister;

    /**
     * Required; its result set decides which credentials are examined at all, so narrowing it here
     * reduces work for every run.
     */
    @PluginProperty(
        description = "The credential iterator plug-in used to iterate over a set or credential structures. For efficiency reasons it makes sense to limit the set of credential structures returned by this plug-in as much as possible. It is usually a good idea to already include the \"order-credential\" flag already in the additional where clause of the iterator plug-in. Like this, this plug-in only gets the \"interesting\" records.",
        optional = false
    )
    private CredentialIterator credentialIterator;

    /**
     * Required renderer that the config bean passes on to the superclass for producing each
     * report.
     */
    @PluginProperty(
        description = "Tells the this task which generic renderer to use to render reports. Like this, this plug-in only gets the \"interesting\" records.",
        optional = false
    )
    private ReportRenderer reportRenderer;

    /**
     * Minimum number of days between two reports for the same user; the annotation sets minimum 0
     * and default 0, and 0 disables the check.
     */
    @IntegerProperty(
        description = "Specifies the minimum number of days there must be between two reports being generated for the same user. This delivery gap tries to prevent that a user gets - "
            + "as an example - a password letter and a token within a short amount of time resulting in a security risk because both letters are handled at the same time (e.g. by the postal "
            + "service).<br/>This feature only works correct, if the underlying credential persister knows about the other credentials delivery timestamps. Make sure these are properly "
            + "configured for the credential persister.<br/>Not setting this property turns this feature off.",
        exampleValues = { 0, 3, 5 },
        minValue = 0,
        defaultValue = 0,
        optional = true
    )
    private int deliverySecurityGap;

    /**
     * Name of the context attribute whose value, when present, is passed to the renderer as the
     * language.
     */
    @StringProperty(
        description = "Tells the report task which attribute in the context data container contains the language to be used for rendering the password. If this property is configured and if "
            + "the context data container of the user has a value for this attribute, it is used when calling the report renderer plug-in.",
        optional = false,
        suggestedValues = { "language" }
    )
    private String languageAttributeName;

    /**
     * Optional staging directory; when set, reports are written here first and moved to the output
     * directory afterwards, which is only atomic within one file system.
     */
    @FileProperty(
        description = "A writable directory used to store partial reports.<br/>If this property is defined, the credential reports are not directly generated into the output directory (see other "
            + "property) but they are generated into this working directory and are moved to the output directory once they are done.<br/>This helps to solve problems with processes automatically "
            + "reading the rendered reports and reading partial reports during the generation process. Make sure that the working directory and the output directory reside in the same file system (if not "
            + "the moving of the generated file will not be atomic).<br/>The directory is either absolute or relative to the JVMs current directory.",
        optional = true,
        isDirectory = true,
        assureWritable = true,
        assureExistence = true,
        exampleValues = { "tmp", "under-construction", "working" }
    )
    private File workingDirectory;


    /**
     * Optional target directory; if it is absent and the renderer writes to the output stream, the
     * rendered result is not kept.
     */
    @FileProperty(
        description = "Directory in the file system to put the rendered reports in. The directory is either absolute or relative to the JVMs current directory."
            + "<p>This property is not required if the renderer plugin (see separate property) does not write on the outputstream (e.g. sends it somewhere else). It is required otherwise.</p>"
            + "<p><b>Note:</b> If this property is not defined and the used renderer plugin writes on the output stream, then the result (e.g. a PDF file) is lost.</p>",
        optional = true,
        isDirectory = true,
        assureWritable = true,
        assureExistence = true,
        exampleValues = { "/var/veryprivate/token-letters", "./pdfs" }
    )
    private File outputDirectory;

    /**
     * Together with the user id, this prefix selects which existing files are deleted when
     * deleteOldReports is true, so it must be unique per report type sharing a directory.
     */
    @StringProperty(
        description = "Filename prefix for rendered report files. It is important to set this to a unique value for the kind of reports generated by this task. "
            + "When this task deletes old reports, it looks at this prefix (and the user id) in order to find out what files to delete. Thus, if this prefix is "
            + "the same as for other reports and the reside in the same directory, other reports may be deleted. "
            + "<br/> Do not use the prefix \"pwd-\" or the empty prefix if password- or tokenlist reports are stored in the same directory. The latter is used as default for "
            + "token lists (matrix card) and the former for password letters. ",
        optional = false,
        exampleValues = { "token-letter", "smartcardLetter" }
    )
    private String fileNamePrefix;

    /**
     * Appended to each generated file name, for example ".pdf".
     */
    @StringProperty(
        description = "Filename suffix for rendered report files. The indicated suffix is appended to the generated reports. This may be required if the files are processed (e.g. printed) by another process (manual or automatic). "
            + "",
        optional = false,
        suggestedValues = { ".pdf", ".txt" }
    )
    private String fileNameSuffix;

    /**
     * When true, earlier files matching the prefix and user are removed before a new report is
     * kept, leaving at most one per user.
     */
    @BooleanProperty(
        description = "Deletes old rendered reports of a user from the file system when a new one is rendered. Setting this  to TRUE results in at most one rendered report of this type per user. "
            + "<br/> <b>Caution</b>: This feature will delete all reports starting with the prefix configured by property \"file-name-prefix\" and the user's name. Thus you must make sure, that "
            + "different report types use different filename prefixes. ",
        optional = true,
        defaultValue = "false"
    )
    private boolean deleteOldReports;

    // filled in initialize config bean from annotated config params
    private final AbstractCredentialReportTask.CredentialReportTaskConfigBean configBean = new CredentialReportTaskConfigBean();

    /**
     * Hook for extra renderer parameters; this task adds none, so the map reaches the renderer
     * unchanged.
     */
    @Override
    protected void fillAdditionalMapParameters(String uid, CredentialBean cb, Map<String, Object> params) {
        // no additional parameters
    }

    /**
     * Exposes the single config bean the superclass reads; values are only present after
     * initializeConfigBean has run.
     */
    @Override
    public CredentialReportTaskConfigBean getConfigBean() {
        return this.configBean;
    }

    /**
     * Copies every injected property into the shared bean and then initializes the superclass with
     * it, so the setters must run before super.initialize; calling it again overwrites the bean
     * with the current field values.
     */
    @Override
    public CredentialReportTaskConfigBean initializeConfigBean() {
        configBean.setCredentialIterator(credentialIterator);
        configBean.setCredentialPersister(credentialPersister);
        configBean.setDeleteOldReports(deleteOldReports);
        configBean.setDeliverySecurityGap(deliverySecurityGap);
        configBean.setFileNamePrefix(fileNamePrefix);
        configBean.setFileNameSuffix(fileNameSuffix);
        configBean.setLanguageAttributeName(languageAttributeName);
        configBean.setOutputDirectory(outputDirectory);
        configBean.setReportRenderer(reportRenderer);
        configBean.setWorkingDirectory(workingDirectory);
        configBean.setReportTypeShortDesc(reportTypeShortDesc);
        // Runs last so the superclass sees a fully populated bean.
        super.initialize(configBean);
        return configBean;
    }


    /**
     * Lifecycle hook invoked once configuration is active, ensuring the injected properties have
     * been set before they are copied.
     */
    @AfterConfigActivation
    void afterConfigActivation() {
        initializeConfigBean();
    }

    /**
     * Writes the user trail entry for one rendered report, choosing the message by whether a short
     * description is configured.
     */
    @Override
    public void logUserTrailLog(final String uid) {
        // Blank covers null, empty and whitespace-only values, all of which fall back to the
        // generic message.
        if (StringUtils.isBlank(configBean.getReportTypeShortDesc())) {
            final String msg = "Generated report (type of report not configured).";
            UserTrailLogger.log(uid, msg);
        } else {
            // With reportTypeShortDesc "keyfile accompanying report" the message becomes
            // "Generated keyfile accompanying report."
            final String msg = "Generated " + configBean.getReportTypeShortDesc() + ".";
            UserTrailLogger.log(uid, msg);
        }
    }

}
