/*
 * Runs a periodic maintenance pass over token lists (TAN lists or matrix cards) for every user id
 * that the configured iterator returns. afterConfigActivation turns the plugin properties into a
 * ConfigBean snapshot, and executeInternal reads that snapshot. For each active user, handleUid
 * refreshes the exported context properties, promotes or drops lists by expiry, decides whether a
 * new list is needed, and persists the structure only if something changed. A new list is
 * generated in plain form and hashed for storage; the plain form is rendered into memory, written
 * to the working or output directory, and collected as ReportData for an optional aggregate
 * report. When a daily print limit is set, a PrintDateMap of existing print dates is built first,
 * and determineGenerationDate shifts each new generation date day by day until the matching print
 * date has room.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.base.misc.file.FileName;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.TokenListIterator;
import com.taldezo.iam.core.misc.persistency.TokenListPersister;
import com.taldezo.iam.core.misc.persistency.TokenUserStructure;
import com.taldezo.iam.core.misc.renderer.TokenListRenderer;
import com.taldezo.iam.core.misc.renderer.TokenRendererException;
import com.taldezo.iam.core.misc.renderer.util.TokenOrderInfoUtils;
import com.taldezo.iam.core.misc.tanserver.LogTypes;
import com.taldezo.iam.core.misc.tanserver.core.HashedTokenList;
import com.taldezo.iam.core.misc.tanserver.core.PlainTokenList;
import com.taldezo.iam.core.misc.tanserver.core.TokenListGenerator;
import com.taldezo.iam.core.misc.tanserver.core.TokenListHasher;
import com.taldezo.iam.core.misc.tanserver.core.TokenType;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.core.misc.util.report.ReportRendererException;
import com.taldezo.iam.core.misc.util.report.aggregation.AggregateReport;
import com.taldezo.iam.core.misc.util.report.aggregation.ReportData;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * This plug-in implements a task that is used in the TAN authentication server. It performs tasks, which are not
 * triggered by user a user action (e.g. by a user attempting to log in) but must be done by a batch job regularly.
 * <p>In order to understand the following task description, it is important to understand, that a user can have zero,
 * one, or two token lists or matrix cards at the same time: The active token list is the one being used for
 * authentication. The next token list is a new token list waiting to become active. It is generated some time before
 * the current active token list expires so it can be sent to the user. The new token list becomes active, if the
 * current token list expires or is removed. Depending on configuration, just using the new token list will also
 * activate it.
 * </p>
 * <p>When executed, this task looks at all users with the configured token list iterator plug-in and does the following
 * tasks. The process is done only for active users returned by the token list iterator:
 * <ul>
 * <li>Remove expired token lists or matrix cards.</li>
 * <li>Remove empty token lists. </li>
 * <li>If the user has no active list but a valid new token list, the new token list is made the active token
 * list.</li>
 * <li>Generate new token lists or new matrix cards where necessary. This is the case if at least one of the
 * following
 * conditions is true:<br/>
 * - If the current token list or matrix card of the user is about to expire and there is no "next token list".
 * <br/>
 * - If there is no token list at all. <br/>
 * - If there is no "next token list" and the corresponding flag ("order new list flag") is set.</li>
 * <li>Newly generated token lists are rendered by calling the configured token list renderer.</li>
 * </ul></p>
 */
@Plugin(description = "This " + "plug-in implements a task that is used in the TAN authentication server. It performs "
        + "tasks, which are not triggered by user a user action (e.g. by a user attempting to log in) but must be done "
        + "by a batch job regularly. <p>In order to understand the following task description, it is important to "
        + "understand, that a user can have zero, one, or two token lists or matrix cards at the same time: "
        + "The active token list is the one being used for authentication. The next token list is a new token list "
        + "waiting to become active. It is generated some time before the current active token list expires so it "
        + "can be sent to the user. The new token list becomes active, if the current token list expires or is "
        + "removed. Depending on configuration, just using the new token list will also activate it. </p><p>When "
        + "executed, this task looks at all users with the configured token list iterator plug-in and does the "
        + "following tasks. The process is done only for active users returned by the token list iterator: "
        + "<ul>"
        + "<li>Remove expired token lists or matrix cards.</li>"
        + "<li>Remove empty token lists. </li>"
        + "<li>If the user has no active list but a valid new token list, the new token list "
        + "is made the active token list.</li>"
        + "<li>Generate new token lists or new matrix cards where "
        + "necessary. This is the case if at least one of the following conditions is true:<br/>"
        + "- If the current token list or matrix card of the user is about to expire and there is no \"next token "
        + "list\". <br/>" + "- If there is no token list at all. <br/>"
        + "- If there is no \"next token list\" and the "
        + "corresponding flag (\"order new list flag\") is set.</li>"
        + "<li>Newly generated token lists"
        + " are rendered by calling the configured token list renderer.</li>" + "</ul></p>", displayName = "TAN Batch Task")
@PluginLicenseRestriction(moduleAffiliation = "Matrixcard")
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class TanBatchTask extends AbstractTask implements TaskConfig {

    // These constants convert day counts to milliseconds: 24 * 60 * 60 * 1000 = 86,400,000 ms per
    // day. Because they are long, multiplying an int day count by them yields a long. For example,
    // 30 days gives 2,592,000,000 ms, which is above the int maximum of 2,147,483,647 and would
    // overflow int arithmetic.
    private static final long HOURS_PER_DAY = 24L;
    private static final long MINUTES_PER_HOUR = 60L;
    private static final long SECONDS_PER_MINUTE = 60L;
    private static final long MILLIS_PER_SECOND = 1000L;

    // These appear only as example values in the property annotations below. The conversion logic
    // does not read them.
    private static final int VALIDITY_DAYS_EXAMPLE = 30;
    private static final int VALIDITY_DAYS_REFERENCE = 30;

    // These bounds reach the code only through the minValue and maxValue of the tokenLength and
    // tokensPerList annotations. The plugin framework enforces them, not this class.
    private static final int MIN_TOKEN_LENGTH = 1;
    private static final int MAX_TOKEN_LENGTH = 500;
    private static final int MIN_TOKENS_PER_LIST = 1;
    private static final int MAX_TOKENS_PER_LIST = 10000;
    // Typical list sizes for the three list layouts, used only as example values for
    // tokensPerList.
    private static final int DEFAULT_MATRIX_TOKENS_PER_LIST = 130;
    private static final int DEFAULT_TANLIST_TOKENS_PER_LIST = 84;
    private static final int DEFAULT_INDEXEDLIST_TOKENS_PER_LIST = 70;

    // FastDateFormat instances are thread-safe, so they can be shared statically. The first
    // formats the dates placed into rendered letters. The second is used only in log and audit
    // messages.
    private static final FastDateFormat TAN_LETTER_DATE_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy");
    private static final FastDateFormat DATE_TIME_FORMAT = FastDateFormat.getInstance("yyyy/MM/dd HH:mm:ss");
    private static final ELogger LOG = ELoggerFactory.getLogger(TanBatchTask.class);

    // This persister loads and stores the TokenUserStructure for each uid. afterConfigActivation
    // copies it into the ConfigBean, and the batch reads it from there.
    @PluginProperty(description = "The token list persister plugin used to read and store token list structures.",
            optional = false)
    private TokenListPersister tokenListPersister;

    // The task uses this plugin only for getAllUserIds, once at the start of each run. Loading
    // each structure goes through the persister.
    @PluginProperty(description = "The token list iterator plugin used to iterate over all "
            + "token users. Usually this is the same as the token list persister.", optional = false)
    private TokenListIterator tokenListIterator;

    // A value of -1 means lists never expire. afterConfigActivation then sets both millisecond
    // values to -1, and hasListExpired always answers false. handleUid also reads this field
    // directly, in days, to compute the exported validity date.
    @IntegerProperty(
            description = "Specifies the number of days a token list is valid after its "
                    + "generation. After the period has elapsed, the list can no longer be used and is "
                    + "replaced by the new token list (if there is any). If there is no new list, the list is deleted. "
                    + "If the value -1 is used, the token list does not expire.",
            optional = true, defaultValue = -1, exampleValues = {-1, VALIDITY_DAYS_EXAMPLE, VALIDITY_DAYS_REFERENCE},
            minValue = -1)
    private Integer maximumValidityDays;
    // Property name used by validateConfiguration to read the effective value. It must match the
    // field name above.
    private static final String MAXIMUM_VALIDITY_DAYS_FIELD = "maximumValidityDays";

    // This property has no default. If it is null or -1, the ConfigBean threshold stays at -1 ms.
    // The "expiring soon" test then fires only once now is past the expiry instant plus one
    // millisecond.
    @IntegerProperty(description = "If a list is about to expire, generates an event and/or sets the flag to"
            + " generate a new list. This property specifies the number of remaining validity days that trigger this"
            + " event.<br/>The value is only relevant when the property <prop>maximum-validity-days</prop> is not -1.",
            optional = true, exampleValues = {10, VALIDITY_DAYS_EXAMPLE, VALIDITY_DAYS_REFERENCE},
            minValue = -1)
    private Integer remainingDaysThreshold;

    // A value of 0 or -1 becomes a gap of 0 ms, which turns off the delivery-date check in
    // handleUid. Any other value is converted to milliseconds; for example, 10 days gives
    // 864,000,000 ms.
    @IntegerProperty(description = "In order to avoid sending more than one credential to a "
            + "user at the same time, this task inspects the delivery times of other credentials of the "
            + "same user. The value of this property indicates the minimum number of days between the "
            + "latest delivery of another token and the generation of a token list.<br/>"
            + "Setting this property to zero (0) disables this feature.",
            optional = true, defaultValue = 0, exampleValues = {10, VALIDITY_DAYS_EXAMPLE,
            VALIDITY_DAYS_REFERENCE}, minValue = -1)
    private Integer deliverySecurityGap;

    // afterConfigActivation resolves this name to a TokenType with TokenType.getFromName and
    // passes it to the TokenListGenerator.
    @StringProperty(description = "This property is used when new token lists are generated. "
            + "The type of tokens (for new token list generation).",
            optional = false, allowedValues = {"DIGITS", "DIGITS_CAPITAL_LETTERS", "DIGITS_LETTERS"})
    private String tokenTypeName;

    // Together with tokensPerList and the token type, this fixes the shape of every list the
    // shared generator produces.
    @IntegerProperty(description = "This property is used when new token lists are generated. "
            + "The length of each generated token (number of characters).",
            optional = false, minValue = MIN_TOKEN_LENGTH, maxValue = MAX_TOKEN_LENGTH, exampleValues = {3, 4, 6})
    private Integer tokenLength;

    @IntegerProperty(description = "This property is used when new token lists are generated. "
            + "The number of tokens in each generated list. "
            + "Setting for standard matrix card (credit-card-format)",
            optional = false, minValue = MIN_TOKENS_PER_LIST, maxValue = MAX_TOKENS_PER_LIST,
            exampleValues = {
                    DEFAULT_INDEXEDLIST_TOKENS_PER_LIST,
                    DEFAULT_TANLIST_TOKENS_PER_LIST,
                    DEFAULT_MATRIX_TOKENS_PER_LIST}
    )
    private Integer tokensPerList;

    // Only the hashed form of a generated list is stored in the TokenUserStructure. The plain form
    // goes only to the renderer.
    @PluginProperty(description = "This property is used when new token lists are generated.<br/>"
            + "The hash function used to hash the generated tokens. It must be the same (or "
            + "hash value compatible) as used when generating the token lists.", optional = false)
    private PasswordHash hashFunctionPlugin;

    // The renderer writes into an in-memory buffer. That buffer is written to disk only when an
    // output directory is configured and the buffer is not empty.
    @PluginProperty(description = "Tells the tan batch task which token list renderer "
            + "to " + "use for the rendering " + "of newly generated token lists.",
            optional = false)
    private TokenListRenderer tokenListRenderer;
    
    // When set, the attribute's value in the user's context data is converted with toString() and
    // passed to the renderer as the language. If the attribute is unset or the value is absent,
    // the renderer gets null.
    @StringProperty(description = "Tells the TAN batch task which attribute in the context data container contains"
            + " the language to be used for rendering the password. If this property is configured and if the "
            + "context data container of the user has a value for this attribute, it is used when calling the "
            + "password renderer plugin.<p>If this property is not defined, the user's language is not taken into "
            + "account when rendering token lists!</p>", optional = true, suggestedValues = "language")
    private String languageAttributeName;

    // Old files are deleted only when outputDirectory is set. They are matched with
    // ReportDataFilenameFilter (prefix, uid, a digit run, suffix). Deletion happens before the new
    // list is rendered.
    @BooleanProperty(description = "Deletes old rendered token lists of a user from the file "
            + "system when a new one is " + "rendered. Setting this to TRUE results in at most one rendered token "
            + "list per user.<br/>If this property is set to TRUE, the plugin must have permission to delete files"
            + " from the directory.",
            optional = true, defaultValue = "false")
    private boolean deleteOldTokenLists;

    // When this is set, files are first written here and then moved into outputDirectory with
    // replaceFile. When it is null, files are written straight into outputDirectory.
    @FileProperty(description = "A writable directory used to store partial reports.<br/>If this property"
            + " is defined, the token lists are not directly generated into the output directory (see other property)"
            + " but they are generated into this working directory and are moved to the output directory once they are"
            + " done.<br/>This helps to solve problems with processes automatically reading the rendered token lists"
            + " and reading partial token lists during the generation process. Make sure that the working directory"
            + " and the output directory reside in the same file system (if not the moving of the generated file will "
            + "not be atomic)."
            + "<br/>The directory is either absolute or relative to the JVMs current directory.",
            optional = true, isDirectory = true, assureExistence = true, assureWritable = true,
            exampleValues = {"tmp", "under-construction", "working"}
    )
    private File workingDirectory;

    // When this is null, renderTokenList writes nothing and returns ReportData with a null file
    // name. The existence checks and the move are skipped as well.
    @FileProperty(description = "Directory in the file system to put the rendered token lists in. "
            + "The directory is either absolute or relative to the JVMs current directory.<p>This property is not "
            + "required if the renderer plugin (see separate property) does not write on the outputstream "
            + "(e.g. sends it somewhere else). It is required otherwise.</p><p><b>Note:</b> If this property is not "
            + "defined and the used renderer plugin writes on the output stream, then the result (e.g. a PDF file)"
            + " is lost.</p>", optional = true, isDirectory = true, assureExistence = true, assureWritable = true,
            exampleValues = {"output/", "directory/out/"})
    private File outputDirectory;

    // afterConfigActivation trims the prefix. When it is null, the ConfigBean default of "" is
    // kept. The same prefix both builds new file names and selects the old files to delete.
    @StringProperty(description = "Filename prefix for rendered report files. It is important to "
            + "set this to a unique value for the kind of reports generated by this task. When this task "
            + "deletes old reports, it looks at this prefix (and the user id) in order to find out what "
            + "files to delete. Thus, if this prefix is the same as for other reports and the reside in the "
            + "same directory, other reports may be deleted."
            + "<p>Do not use the prefix \"pwd-\" if password- reports are stored in the same directory. This "
            + "prefix is the default for password letters (and not configurable in older plugin versions).</p>"
            + "<p>This property is optional to be backwards compatible. It is strongly recommended to define a "
            + "prefix.</p>",
            optional = true, suggestedValues = {"matrix-", "gridcard-"})
    private String fileNamePrefix;

    // afterConfigActivation normalises the suffix so that it starts with "." when it is set, or
    // becomes "" when it is not.
    @StringProperty(description = "Filename suffix for rendered token list files.",
            optional = true, suggestedValues = {".pdf", ".docx", ".txt"})
    private String fileNameSuffix;

    // The stored value is checked against the current list's generation date on each run. It is
    // cleared when the user has no current list.
    @StringProperty(description = "Name of a context property (make sure it is persisted "
            + "in the used token list persister plugin) used to store the generation date of the current "
            + "token list.<p>The generation date of the current token list is extracted from the token list data "
            + "during the task and stored as date object (date and time) using the configured persister.</p>",
            optional = true, exampleValues = {"tok_list_inf_gen"})
    private String generationDateExportProperty;

    // The stored value is recomputed as the generation date plus maximumValidityDays calendar
    // days, or null when lists never expire.
    @StringProperty(description = "Name of a context property (make sure it is persisted "
            + "in the used token list persister plugin) used to store the validity date of the current "
            + "token list.<p>The validity date of the current token list is computed using the generation date and"
            + " the configured validity of the token list and stored as date object (date and time) using the"
            + " configured persister.</p>",
            optional = true, exampleValues = {"tok_list_inf_val"})
    private String validityDateExportProperty;

    // The stored value is kept equal to the current list's identification, and it is cleared when
    // there is no current list.
    @StringProperty(description = "Name of a context property (make sure it is persisted "
            + "in the used token list persister plugin) used to store serial number of the current token list."
            + "<p>The serial number of the current token list is extracted from the token list data during "
            + "the task and stored as string using the configured persister.</p>",
            optional = true, exampleValues = {"tok_list_inf_val"})
    private String serialNumberExportProperty;

    // The stored value is kept equal to the number of unused tokens on the current list, compared
    // numerically through numberEquals.
    @StringProperty(description = "Name of a context property (make sure it is persisted "
            + "in the used token list persister plugin) used to store remaining number of tokens on the current "
            + "token list.<p>The remaining number of tokens on the  current token list is extracted from the token "
            + "list data during the task and stored as integer number using the configured persister.</p>",
            optional = true, exampleValues = {"tok_list_inf_val"})
    private String remainingTokensExportProperty;

    // handleAggregateReport reads this field directly, not through the ConfigBean. It runs at the
    // end of every run, including aborted ones.
    @PluginProperty(description = "Optional property to describe an aggregate report "
            + "over all generated reports in a batch. If none is configured, no aggregate "
            + "report will be generated.", optional = true)
    private AggregateReport aggregateReport;
    
    // When this is set, each run first loads every user in calculatePrintDateMap to count existing
    // print dates, and then loads each user again in the main loop. validateConfiguration rejects
    // this property unless maximumValidityDays is positive.
    @IntegerProperty(
            description = "When set, this property limits the number of matrix cards that "
                    + "are printed per day by shifting their generation date at creation time. The property can "
                    + "only be set, if a 'maximumValidityDays' has been configured.<br/>"
                    + "Example: if the property is set to 500 but 1000 new cards are to be produced, the generation "
                    + "dates of the cards are set in a way, that the cards expire in blocks of 500 on 2 different "
                    + "days.<p>Please note:<ul><li>Setting this property doubles the runtime of the task. "
                    + "Consider to only set it before bulk generation of matrix cards.</li>"
                    + "<li>The actual amount of cards to be printed on a given day could exceed the value of this "
                    + "property due to: 'delivery security gap' configuration, explicitly (manually) ordered cards or "
                    + "used up cards.</li>"
                    + "<li>The mechanism does not work retroactive, i.e. the expiration or print date of existing "
                    + "cards will not be altered.</li></ul></p>",
            optional = true,
            minValue = 1,
            exampleValues = {100, 500, 1000})
    private Integer maxNoOfCardsToPrintPerDay;
    // Property name used by validateConfiguration to look up the effective value. It must match
    // the field name above.
    private static final String MAX_NO_OF_CARDS_TO_PRINT_PER_DAY_FIELD = "maxNoOfCardsToPrintPerDay";

    // Read only by determineGenerationDate. PAST moves the generation date back one day per step;
    // any other value moves it forward.
    @EnumProperty(description = "This property determines whether the generation "
            + "date should be shifted into the future or past when 'maxNoOfCardsToPrintPerDay' is exceeded "
            + "for the prospective print date.<p>Shifting into the past reduces the validity period, shifting "
            + "into the future extends the validity period.</p>", optional = true,
            defaultValue = "PAST")
    private ShiftDirection shiftDirection;

    // This snapshot is built by afterConfigActivation and stays null until that method runs.
    // executeInternal copies the reference into a local variable once, and the per-user work uses
    // that copy.
    @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    private ConfigBean config;

    // The builder constructor only assigns fields. The ConfigBean stays unset until
    // afterConfigActivation is called, so executeInternal depends on that call having happened
    // first.
    @Builder
    public TanBatchTask(TokenListPersister tokenListPersister, TokenListIterator tokenListIterator,
            Integer maximumValidityDays, Integer remainingDaysThreshold, Integer deliverySecurityGap,
            String tokenTypeName, Integer tokenLength, Integer tokensPerList, PasswordHash hashFunctionPlugin,
            TokenListRenderer tokenListRenderer, String languageAttributeName, boolean deleteOldTokenLists,
            File workingDirectory, File outputDirectory, String fileNamePrefix, String fileNameSuffix,
            String generationDateExportProperty, String validityDateExportProperty, String serialNumberExportProperty,
            String remainingTokensExportProperty, AggregateReport aggregateReport, Integer maxNoOfCardsToPrintPerDay,
            ShiftDirection shiftDirection) {
        this.tokenListPersister = tokenListPersister;
        this.tokenListIterator = tokenListIterator;
        this.maximumValidityDays = maximumValidityDays;
        this.remainingDaysThreshold = remainingDaysThreshold;
        this.deliverySecurityGap = deliverySecurityGap;
        this.tokenTypeName = tokenTypeName;
        this.tokenLength = tokenLength;
        this.tokensPerList = tokensPerList;
        this.hashFunctionPlugin = hashFunctionPlugin;
        this.tokenListRenderer = tokenListRenderer;
        this.languageAttributeName = languageAttributeName;
        this.deleteOldTokenLists = deleteOldTokenLists;
        this.workingDirectory = workingDirectory;
        this.outputDirectory = outputDirectory;
        this.fileNamePrefix = fileNamePrefix;
        this.fileNameSuffix = fileNameSuffix;
        this.generationDateExportProperty = generationDateExportProperty;
        this.validityDateExportProperty = validityDateExportProperty;
        this.serialNumberExportProperty = serialNumberExportProperty;
        this.remainingTokensExportProperty = remainingTokensExportProperty;
        this.aggregateReport = aggregateReport;
        this.maxNoOfCardsToPrintPerDay = maxNoOfCardsToPrintPerDay;
        this.shiftDirection = shiftDirection;
    }

    @AfterConfigActivation
    void afterConfigActivation() throws InitializeException {
        // A fresh bean is filled in and assigned to config only at the end, so the field changes
        // from the old snapshot straight to the finished one.
        ConfigBean cb = new ConfigBean();
        // deliverySecurityGap is unboxed here. Both 0 and -1 give a 0 ms gap, and handleUid's
        // check requires a gap greater than 0 before it inspects delivery dates.
        if (deliverySecurityGap == 0 || deliverySecurityGap == -1) {
            cb.deliverySecurityGapMillis = 0;
        } else {
            cb.deliverySecurityGapMillis = deliverySecurityGap * HOURS_PER_DAY * MINUTES_PER_HOUR * SECONDS_PER_MINUTE
                    * MILLIS_PER_SECOND;
        }
        cb.maxNoOfCardsToPrintPerDay = maxNoOfCardsToPrintPerDay;
        cb.shiftDirection = shiftDirection;
        // With -1, both millisecond values become -1. The "expiring soon" branch in handleUid is
        // then skipped (it requires more than -1), and calculatePrintDate would fail its
        // positive-validity check.
        if (maximumValidityDays == -1) {
            cb.maximumValidityDaysMillis = -1;
            cb.remainingValidityMillisUntilOrderNewList = -1;
        } else {
            // Example: 30 days becomes 30 * 86,400,000 = 2,592,000,000 ms. The arithmetic is done
            // in long because of the long constants.
            cb.maximumValidityDaysMillis =
                    maximumValidityDays * HOURS_PER_DAY * MINUTES_PER_HOUR * SECONDS_PER_MINUTE * MILLIS_PER_SECOND;
            // An unset threshold, or one of -1, leaves the ConfigBean default of -1 millis.
            if (remainingDaysThreshold != null && remainingDaysThreshold != -1) {
                // Example: a threshold of 10 days becomes 864,000,000 ms. A new list is then
                // planned 10 days before the current list's expiry.
                cb.remainingValidityMillisUntilOrderNewList =
                        remainingDaysThreshold * HOURS_PER_DAY * MINUTES_PER_HOUR *
                                SECONDS_PER_MINUTE * MILLIS_PER_SECOND;
                // Example: a threshold of 40 days (3,456,000,000 ms) against a validity of 30 days
                // (2,592,000,000 ms) triggers this warning. The configuration is still activated.
                if (cb.remainingValidityMillisUntilOrderNewList >= cb.maximumValidityDaysMillis) {
                    LOG.warn(LogTypes.CONFIGURATION_ERROR,
                            "The property \"remainingDaysThreshold\" is set to a larger "
                                    + "value than property \"maximumValidityDays\"! Thus the lists expires before a "
                                    + "new list is ordered.");
                }
            }
        }
        TokenType tokenType = TokenType.getFromName(tokenTypeName);
        // One generator instance is held in the bean and reused for every list of the run.
        // generateNewTokenList synchronizes on it.
        cb.tokenListGenerator = new TokenListGenerator(tokensPerList, tokenType, tokenLength);
        cb.workingDirectory = workingDirectory;
        cb.outputDirectory = outputDirectory;

        if (fileNameSuffix != null) {
            // Normalises the suffix so that "pdf" and ".pdf" both give ".pdf". An unset suffix
            // becomes "".
            if (!fileNameSuffix.startsWith(".")) {
                cb.fileNameSuffix = "." + fileNameSuffix;
            } else {
                cb.fileNameSuffix = fileNameSuffix;
            }
        } else {
            cb.fileNameSuffix = "";
        }

        // Trimming means " matrix- " and "matrix-" produce the same file names and the same
        // deletion pattern.
        if (fileNamePrefix != null) {
            cb.fileNamePrefix = fileNamePrefix.trim();
        }

        // The plugin references are copied as they are. The bean keeps the same plugin instances
        // the fields point to.
        cb.tokenListRenderer = tokenListRenderer;
        cb.tokenListIterator = tokenListIterator;
        cb.tokenListPersister = tokenListPersister;
        cb.deleteOldTokenLists = deleteOldTokenLists;
        cb.hashFunctionPlugin = hashFunctionPlugin;
        cb.languageAttributeName = languageAttributeName;
        // The field is assigned only after every bean field is set. This is the point where a new
        // configuration takes effect for later runs.
        config = cb;
    }

    // This static check runs on the raw configuration before activation. It reads effective values
    // through IntegerPropertyValueReader.
    @ConfigurationValidator
    static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment validationEnvironment)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        Integer maxNoOfCardsToPrintPerDay = IntegerPropertyValueReader
                .effectiveIntegerConfigValue(config, MAX_NO_OF_CARDS_TO_PRINT_PER_DAY_FIELD, env, context);
        Integer maximumValidityDays = IntegerPropertyValueReader
                .effectiveIntegerConfigValue(config, MAXIMUM_VALIDITY_DAYS_FIELD, env, context);
        // A daily limit is rejected when the validity is missing, 0 or -1, because print dates are
        // derived from a positive validity. Example: a limit of 500 with a validity of -1 throws
        // PropertyConstraintViolationException.
        if (maxNoOfCardsToPrintPerDay != null && (maximumValidityDays == null || maximumValidityDays <= 0)) {
            throw new PropertyConstraintViolationException(MAX_NO_OF_CARDS_TO_PRINT_PER_DAY_FIELD, config, env,
                    context, "This property can only be set if a maximum validity is set.");
        }
    }

    // This is the main entry point for a run. It collects one ReportData per rendered list, and
    // its finally block passes those reports to handleAggregateReport whether the loop completes,
    // stops on request, returns early or throws.
    public void executeInternal() throws RuntimeException {
        List<ReportData> reports = Lists.newArrayList();
        try {
            // This single timestamp serves as "now" for every user in the run. It drives the
            // "expiring soon" test, the delivery-gap test and the stored delivery date.
            // hasListExpired, however, reads the clock itself.
            long startTime = System.currentTimeMillis();
            // Copying the field means every user in the loop is handled with the same bean.
            ConfigBean current = config;
            List<String> uids;
            try {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Getting all user ids for TAN batch task");
                }
                // If the ids cannot be read, the whole run aborts with a RuntimeException. The
                // finally block then finds no reports and renders nothing.
                uids = current.tokenListIterator.getAllUserIds();
            } catch (PersisterException e) {
                LOG.error(getLogType(), "Error getting all token user ids. Aborting batch job.");
                throw new RuntimeException("Error getting all token user ids. Aborting batch job.", e);
            }

            PrintDateMap printDateMap = null;
            // The print-date map exists only when a daily limit is set. determineGenerationDate
            // checks the same bean field, so it reads the map only when it was built.
            if (current.maxNoOfCardsToPrintPerDay != null) {
                try {
                    printDateMap = calculatePrintDateMap(uids, current);
                } catch (Exception e) {
                    // The method returns instead of rethrowing. The run ends without touching any
                    // user, and no error reaches the caller.
                    LOG.error(getLogType(), "Error while calculation print date map. Aborting batch execution.", e);
                    return;
                }
            }

            int numOfUsers = uids.size();
            int numOfHandled = 0;

            if (LOG.isDebugEnabled()) {
                LOG.debug("Found " + numOfUsers + " user ids for TAN batch task");
            }

            // The stop request is checked before each user, so a stop takes effect between users.
            // Lists already generated are kept, and their reports still go to the aggregate
            // report.
            for (String uid : uids) {
                if (checkShouldStop()) {
                    LOG.info(getLogType(), "Job aborted incomplete.");
                    return;
                }
                try {
                    // Per-user PersisterExceptions are logged and the user is skipped, but the
                    // loop continues. Renderer and I/O errors are already handled inside
                    // handleUid.
                    Optional<ReportData> reportData = handleUid(uid, startTime, current, printDateMap);
                    if (reportData.isPresent()) {
                        reports.add(reportData.get());
                    }
                } catch (PersisterException e) {
                    LOG.error(getLogType(),
                            "Error in TAN batch task while handling uid \"" + uid + "\" (" + e.getMessage()
                                    + "). Skipping user. ", e);
                }
                numOfHandled++;
                // Integer division gives the percentage; for example, 3 of 8 users gives 300 / 8 =
                // 37. With zero users, the loop body never runs, so there is no division by zero.
                setProgressPercentage(numOfHandled * 100 / numOfUsers);
            }
            // This marks the run complete, including runs with an empty id list.
            setProgressPercentage(100);
        } finally {
            try {
                // This runs even after an early return or a thrown exception. Rendering and I/O
                // errors of the aggregate report are logged here rather than propagated.
                handleAggregateReport(reports, config);
            } catch (ReportRendererException e) {
                LOG.error(getLogType(), "Error in TAN batch task while rendering aggregate report (" + e.getMessage()
                        + ").", e);
            } catch (IOException e) {
                LOG.error(getLogType(), "Error in TAN batch task while generating aggregate report (" + e.getMessage()
                        + ").", e);
            }
        }
    }

    // Builds the counts of print dates for lists that will need a successor. These are active
    // users with a current list and either no new list or an expired one. Each such current list
    // adds one entry at its generation date plus validity minus threshold. Validate.isTrue throws
    // IllegalArgumentException when validity is -1.
    @VisibleForTesting
    PrintDateMap calculatePrintDateMap(List<String> uids, ConfigBean current) throws PersisterException {
        Validate.isTrue(current.maximumValidityDaysMillis != -1);
        PrintDateMap map = new PrintDateMap();
        for (String uid : uids) {
            // Unlike handleUid, a NotFoundException here is not caught per user. It aborts the run
            // through executeInternal's catch. A null structure is skipped.
            TokenUserStructure tus = current.tokenListPersister.getTokenUserStructure(uid);
            if (tus != null && tus.isActive() && tus.getTokenList() != null && (
                    tus.getNewTokenList() == null ? true : hasListExpired(tus.getNewTokenList(), current))) {
                Date generationDate = tus.getTokenList().getGenerationDate();
                Date printDate = calculatePrintDate(generationDate, current);
                map.put(printDate);
            }

        }
        return map;
    }

    // Example: validity 30 days and threshold 10 days give a print date 20 days after generation.
    // With no positive threshold, the print date is the expiry itself, 30 days after generation. A
    // validity of 0 or -1 fails Validate.isTrue with IllegalArgumentException.
    private Date calculatePrintDate(Date generationDate, ConfigBean cb) {
        Validate.isTrue(cb.maximumValidityDaysMillis > 0L);
        long temp = generationDate.getTime() + cb.maximumValidityDaysMillis;
        if (cb.remainingValidityMillisUntilOrderNewList > 0L) {
            return new Date(temp - cb.remainingValidityMillisUntilOrderNewList);
        } else {
            return new Date(temp);
        }
    }

    // Does nothing when no aggregate report is configured or no list was rendered. Otherwise it
    // renders into memory and writes a file only if the rendering produced bytes.
    private void handleAggregateReport(List<ReportData> reports, ConfigBean currentConfig)
            throws ReportRendererException, IOException {
        if (aggregateReport == null || reports == null || reports.isEmpty()) {
            return;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        aggregateReport.renderReport(reports, bos);
        if (bos.size() > 0) {
            // With neither directory set, the parent is null and the name resolves against the
            // JVM's current directory. writeToFile then writes nothing, because the output
            // directory is null.
            File selectedWorkingDir = selectWorkingDirectory(currentConfig);
            FileName filename = aggregateReport.generateFileName();
            File outputFile = new File(selectedWorkingDir, filename.value());
            // An existing file is never overwritten. The resulting IOException is caught and
            // logged in executeInternal's finally block.
            if (outputFile.exists()) {
                throw new IOException("File \"" + filename + "\" already exists in directory \""
                        + selectedWorkingDir.getAbsolutePath() + "\" when storing rendered password.");
            }
            writeToFile(currentConfig.getWorkingDirectory(), currentConfig.getOutputDirectory(), bos,
                    outputFile.getName(), outputFile);
        }
    }

    private File selectWorkingDirectory(ConfigBean currentConfig) {
        return currentConfig.getWorkingDirectory() == null ? currentConfig.getOutputDirectory() :
                currentConfig.getWorkingDirectory();
    }

    // Writes only when an output directory is configured and the buffer is not empty. The file
    // goes to outputFile first. When a working directory is set, it is then moved to the same name
    // in the output directory.
    private void writeToFile(File workingDir, File configuredOutputDir, ByteArrayOutputStream bos, String filename,
            File outputFile) throws IOException {
        if (!(configuredOutputDir == null || bos.size() <= 0)) {
            // Try-with-resources closes the stream before the move, so the file is complete when
            // it is moved into the output directory.
            try (OutputStream out = Files.newOutputStream(outputFile.toPath())) {
                bos.writeTo(out);
                out.flush();
            }

            if (workingDir != null) {
                File targetFile = new File(configuredOutputDir, filename);
                // The move refuses to replace a file that already exists in the output directory.
                // In that case the written file stays in the working directory.
                if (targetFile.exists()) {
                    throw new IOException("Cannot move generated file \"" + filename + "\" "
                            + "from working directory (" + workingDir.getAbsolutePath() + ") "
                            + "to output directory (" + configuredOutputDir.getAbsolutePath() + ") "
                            + "because it already exists in the output directory.");
                }
                try {
                    com.taldezo.iam.base.misc.io.Files.replaceFile(outputFile, targetFile);
                } catch (IOException e) {
                    // The rethrown IOException carries only the cause's message text, not the
                    // cause itself.
                    throw new IOException("Moving generated file \"" + filename + "\" "
                            + "from working directory (" + workingDir.getAbsolutePath() + ") "
                            + "to output directory (" + configuredOutputDir + ") "
                            + "failed. Cause: " + e.getMessage());
                }
            }
        }
    }

    // Processes one uid and returns the ReportData of a newly rendered list, or empty. Changes are
    // persisted once at the end and only when flagged dirty. A TokenRendererException or
    // IOException from rendering or writing is logged and yields empty. Because persisting comes
    // after rendering, such an error discards every change made to this user in this run.
    @SuppressWarnings("checkstyle:methodlength")
    private Optional<ReportData> handleUid(String uid, long now, ConfigBean current,
            PrintDateMap printDateMap) throws PersisterException {
        try {
            assert (uid != null);

            TokenUserStructure tus;
            try {
                // A structure deleted while the run is in progress is reported as a warning and
                // skipped. Other PersisterExceptions propagate to executeInternal.
                tus = current.tokenListPersister.getTokenUserStructure(uid);
            } catch (NotFoundException e) {
                LOG.warn(getLogType(),
                        "The token user structure with uid \"" + uid + "\" could not be found in the batch job. User "
                                + "might have been deleted during batch job. Skipping this user");
                return Optional.empty();
            }

            // Inactive users are left untouched: no exports, expiry handling or generation, and
            // nothing is persisted.
            if (!tus.isActive()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Skipping token user structure with uid \"" + uid + "\" in tan batch task "
                            + "because: not active");
                }
                return Optional.empty();
            }

            // This whole block only logs the state of both lists. It has no side effects.
            if (LOG.isDebugEnabled()) {
                if (tus.getTokenList() == null) {
                    LOG.debug("User \"" + tus.getUid() + "\" has no current token list");
                } else {
                    HashedTokenList l = tus.getTokenList();
                    // The logged expiry is the generation time plus validity millis, or "never"
                    // when validity is -1.
                    LOG.debug("Details about current token list of user \"" + tus.getUid() + "\": ID="
                            + l.getIdentification() + ", generation date=" + DATE_TIME_FORMAT
                            .format(l.getGenerationDate())
                            + ", list expires=" + (
                            current.maximumValidityDaysMillis == -1 ?
                                    "never" : DATE_TIME_FORMAT.format(
                                    new Date(l.getGenerationDate().getTime() + current.maximumValidityDaysMillis)))
                            + ", total tokens="
                            + l.getNumberOfTokens() + ", unused tokens=" + l.getNumberOfUnusedTokens());
                }
                if (tus.getNewTokenList() == null) {
                    LOG.debug("User \"" + tus.getUid() + "\" has no new token list");
                } else {
                    HashedTokenList l = tus.getNewTokenList();
                    LOG.debug("Details about new token list of user \"" + tus.getUid() + "\": ID="
                            + l.getIdentification() + ", generation date=" + DATE_TIME_FORMAT
                            .format(l.getGenerationDate())
                            + ", list expires=" + (
                            current.maximumValidityDaysMillis == -1 ?
                                    "never" : DATE_TIME_FORMAT.format(
                                    new Date(l.getGenerationDate().getTime() + current.maximumValidityDaysMillis)))
                            + ", total tokens="
                            + l.getNumberOfTokens() + ", unused tokens=" + l.getNumberOfUnusedTokens());
                }
            }

            // Determine if token user structure represented in persister needs updating
            boolean dirty = false;

            // Update context data export properties if required
            if (StringUtils.isNotEmpty(generationDateExportProperty)) {
                // A stored value that is not a Date triggers a warning and is left as it is.
                // Without a current list, a stored date is cleared. With a current list, the value
                // is replaced only when it differs, but the structure is marked dirty in either
                // case, so such users are persisted on every run.
                Object contextObj = tus.getValueFromContextData(generationDateExportProperty);
                if ((contextObj != null) && !(contextObj instanceof Date)) {
                    LOG.warn(getLogType(), "generation-date-export-property value is not of a supported date type: "
                            + contextObj.getClass().getCanonicalName());
                } else {
                    Date genDateFromDb = (Date) contextObj;
                    if (tus.getTokenList() == null && genDateFromDb != null) {
                        tus.setValueToContextData(generationDateExportProperty, null);
                        dirty = true;
                    } else if (tus.getTokenList() != null) {
                        Date genDateFromWithinlist = tus.getTokenList().getGenerationDate();
                        if (!genDateFromWithinlist.equals(genDateFromDb)) {
                            tus.setValueToContextData(generationDateExportProperty, genDateFromWithinlist);
                        }
                        dirty = true;
                    }
                }
            }

            if (StringUtils.isNotEmpty(validityDateExportProperty)) {
                Object contextObj = tus.getValueFromContextData(validityDateExportProperty);
                if ((contextObj != null) && !(contextObj instanceof Date)) {
                    LOG.warn(getLogType(), "validity-date-export-property value is not of a supported date type: "
                            + contextObj.getClass().getCanonicalName());
                } else {
                    // The validity is computed with DateUtils.addDays on the configured day count,
                    // not from the millisecond value. Example: a list generated on day 0 with 30
                    // days is exported as day 30. With -1, the exported value is null.
                    Date valDateFromDb = (Date) contextObj;
                    if (tus.getTokenList() == null && valDateFromDb != null) {
                        tus.setValueToContextData(validityDateExportProperty, null);
                        dirty = true;
                    } else if (tus.getTokenList() != null) {
                        Date valDateFromWithinList;
                        if (maximumValidityDays == -1) {
                            valDateFromWithinList = null;
                        } else {
                            valDateFromWithinList = DateUtils
                                    .addDays(tus.getTokenList().getGenerationDate(), maximumValidityDays);
                        }
                        // ObjectUtils.notEqual treats two nulls as equal, so a never-expiring list
                        // whose stored value is already null causes no write.
                        if (ObjectUtils.notEqual(valDateFromWithinList, valDateFromDb)) {
                            tus.setValueToContextData(validityDateExportProperty, valDateFromWithinList);
                            dirty = true;
                        }
                    }
                }
            }

            if (StringUtils.isNotEmpty(serialNumberExportProperty)) {
                Object contextObj = tus.getValueFromContextData(serialNumberExportProperty);
                if ((contextObj != null) && !(contextObj instanceof String)) {
                    LOG.warn(getLogType(), "serial-number-export-property value is not of a supported string type: "
                            + contextObj.getClass().getCanonicalName());
                } else {
                    // The serial is compared with equals on the list's identification. A null
                    // stored value therefore always counts as different and gets written.
                    String serialFromDb = (String) tus.getValueFromContextData(serialNumberExportProperty);
                    if (tus.getTokenList() == null && serialFromDb != null) {
                        tus.setValueToContextData(serialNumberExportProperty, null);
                        dirty = true;
                    } else if (tus.getTokenList() != null) {
                        if (!tus.getTokenList().getIdentification().equals(serialFromDb)) {
                            tus.setValueToContextData(serialNumberExportProperty,
                                    tus.getTokenList().getIdentification());
                            dirty = true;
                        }
                    }
                }
            }

            if (StringUtils.isNotEmpty(remainingTokensExportProperty)) {
                Object contextObj = tus.getValueFromContextData(remainingTokensExportProperty);
                if ((contextObj != null) && !(contextObj instanceof Number)) {
                    LOG.warn(getLogType(), "remaining-tokens-export-property value is not of a supported number type: "
                            + contextObj.getClass().getCanonicalName());
                } else {
                    // The current count is boxed as an Integer or null. numberEquals compares by
                    // long value, so a stored Long 5 equals the Integer 5 and causes no write.
                    Number unusedTokensFromDb = (Number) contextObj;
                    Number unusedTokensFromTus = (tus.getTokenList() == null ? null :
                            Integer.valueOf(tus.getTokenList().getNumberOfUnusedTokens()));
                    if (!numberEquals(unusedTokensFromTus, unusedTokensFromDb)) {
                        tus.setValueToContextData(remainingTokensExportProperty,
                                unusedTokensFromTus);
                        dirty = true;
                    }
                }
            }


            // Promotion runs before the expiry checks, so a promoted list is then tested as the
            // current list. If it has expired, it is removed below.
            if (tus.getTokenList() == null && tus.getNewTokenList() != null) {
                AuditLogger.log(TanBatchTask.class, getLogType(),
                        "Token user structure with uid \"" + uid + "\" has no current but a "
                                + "new token list. Making new token list " + tus.getNewTokenList().getIdentification()
                                + " the current list");
                UserTrailLogger.log(uid, "Activated new matrix card/TAN list (ID="
                        + tus.getNewTokenList().getIdentification()
                        + ") because there is no current matrix card/TAN list.");
                tus.setTokenList(tus.getNewTokenList());
                tus.setNewTokenList(null);
                dirty = true;
            }

            // The new list is checked before the current one. This way an expired new list is
            // dropped and can never replace an expired current list in the next step.
            if ((tus.getNewTokenList() != null) && hasListExpired(tus.getNewTokenList(), current)) {
                AuditLogger.log(TanBatchTask.class, getLogType(),
                        "New token list of user \"" + uid + "\" " + tus.getNewTokenList().getIdentification()
                                + " has expired. Deleting list.");
                UserTrailLogger.log(uid,
                        "Deleted new matrix card/TAN list (ID=" + tus.getNewTokenList().getIdentification()
                                + ") because it has expired");
                tus.setNewTokenList(null);
                dirty = true;
            }

            // An expired current list is replaced by the new list when there is one, otherwise
            // removed. The new list here has already passed the expiry check above.
            if ((tus.getTokenList() != null) && hasListExpired(tus.getTokenList(), current)) {
                if (tus.getNewTokenList() != null) {
                    AuditLogger.log(TanBatchTask.class, getLogType(),
                            "Current token list of user \"" + uid + "\" " + tus.getTokenList().getIdentification()
                                    + " has expired. "
                                    + "Replacing with new list " + tus.getNewTokenList().getIdentification() + ".");
                    UserTrailLogger.log(uid,
                            "Deleted current matrix card/TAN list (ID=" + tus.getTokenList().getIdentification()
                                    + ") because it has expired. "
                                    + "Activated new matrix card/TAN list (ID=" + tus.getNewTokenList()
                                    .getIdentification() + ").");
                    tus.setTokenList(tus.getNewTokenList());
                    tus.setNewTokenList(null);
                    dirty = true;
                } else {
                    AuditLogger.log(TanBatchTask.class, getLogType(),
                            "Current token list of user \"" + uid + "\" " + tus.getTokenList().getIdentification()
                                    + " has expired. "
                                    + "Deleting list (there is no new list).");
                    UserTrailLogger.log(uid,
                            "Deleted current matrix card/TAN list (ID=" + tus.getTokenList().getIdentification()
                                    + ") because it has expired. "
                                    + "There is no more matrix card/TAN list now.");
                    tus.setTokenList(null);
                    dirty = true;
                }
            }

            // Three triggers can plan a new list: the order flag, no list at all, or a current
            // list within the threshold of its expiry. The delivery gap can still cancel the plan
            // afterwards.
            boolean generateNewList = false;

            // When a valid new list already exists, the order flag is just reset. Nothing is
            // generated, because the user would end up with three lists.
            if (tus.getOrderListFlag()) {
                if (tus.getNewTokenList() != null) {
                    AuditLogger.log(TanBatchTask.class, getLogType(),
                            "Token user structure with uid \"" + uid + "\" has the "
                                    + "order-new-list-flag set but has already a valid new list: " + tus
                                    .getNewTokenList().getIdentification()
                                    + ". Resetting the flag.");
                    tus.resetOrderedList();
                    dirty = true;
                } else {
                    generateNewList = true; // not generate directly but first apply "delivery security gap" stuff.
                    AuditLogger.log(TanBatchTask.class, getLogType(),
                            "Planning to generate new token list for token user structure "
                                    + "with uid \"" + uid + "\" because order-new-list-flag is set");
                }
            }

            // The other triggers are checked only when the order flag has not already planned a
            // list.
            if (!generateNewList) {
                if ((tus.getNewTokenList() == null) && (tus.getTokenList() == null)) {
                    generateNewList = true;
                    AuditLogger.log(TanBatchTask.class, getLogType(),
                            "Planning to generate new token list for token user structure "
                                    + "with uid \"" + uid + "\" because user has no token list at all");
                } else if ((current.maximumValidityDaysMillis > -1) && (tus.getNewTokenList() == null) && (
                        tus.getTokenList() != null)) {
                    long generationDate = (tus.getTokenList().getGenerationDate()).getTime();
                    long expirationDate = generationDate + current.maximumValidityDaysMillis;
                    if (expirationDate - current.remainingValidityMillisUntilOrderNewList < now) {
                        // The current list is about to expire. Thus, the token list should be generated now.
                        generateNewList = true; // not generate directly but first apply "delivery security gap" stuff.
                        AuditLogger.log(TanBatchTask.class, getLogType(),
                                "Planning to generate new token list for token user structure "
                                        + "with uid \"" + uid + "\" because token list " + tus.getTokenList()
                                        .getIdentification()
                                        + " is expiring soon (at " + DATE_TIME_FORMAT
                                        .format(new Date(expirationDate)) + ")");
                    }
                }
            }

            // When the gap is positive, any other credential delivered less than the gap before
            // now cancels the plan. Example: gap 10 days, other credential delivered 3 days ago: 3
            // days ago + 10 days is still in the future, so nothing is generated. The order flag
            // is not reset, so the next run tries again.
            if (generateNewList) {
                Date[] otherCredentialsDeliveryDates = tus.getOtherCredentialsDeliveryDates();
                if (current.deliverySecurityGapMillis > 0 && otherCredentialsDeliveryDates != null) {
                    for (Date otherDate : otherCredentialsDeliveryDates) {
                        if (otherDate != null && (otherDate.getTime() + current.deliverySecurityGapMillis) > now) {
                            AuditLogger.log(TanBatchTask.class, getLogType(),
                                    "Not generating token list for token user stucture with uid  \"" + uid
                                            + "\" because the delivery date of some other credential (" + DATE_TIME_FORMAT
                                            .format(otherDate) + ") is too close (Delivery Security Gap)");
                            generateNewList = false;
                            break;
                        }
                    }
                }
            }

            Optional<ReportData> reportData;

            // Generation always marks the structure dirty. The list is generated with the chosen
            // date, hashed and stored, and the flag and delivery date are updated. The list is
            // then rendered.
            if (generateNewList) {
                dirty = true;
                // The date is the current time unless a daily limit is set. In that case it may be
                // shifted by whole days to respect the print-date counts.
                Date generationDate = determineGenerationDate(printDateMap, current);
                // directly generate and render the token list (the generation date is inside the plain list)
                PlainTokenList plainList = generateNewTokenList(current.tokenListGenerator, generationDate);
                // This audit entry is written only when debug logging is enabled.
                if (LOG.isDebugEnabled()) {
                    AuditLogger.log(TanBatchTask.class, getLogType(),
                            "Generated new token list for uid \"" + uid + "\": " + plainList.getIdentification() + "("
                                    + plainList.getNumberOfTokens() + " tokens of length " + plainList.getTokenLength()
                                    + " on list)");
                }
                // Only the hashed form is stored on the structure. The plain tokens exist only in
                // memory for the renderer.
                HashedTokenList hashedList = hashTokenList(plainList, current.hashFunctionPlugin);
                // The new list becomes the current list when the user has none, for example after
                // an expired list was just removed. Otherwise it becomes the next list.
                if (tus.getTokenList() == null) {
                    tus.setTokenList(hashedList);
                } else {
                    tus.setNewTokenList(hashedList);
                }
                tus.setOrderListFlag(false);
                // The delivery date is the run's start time, not the time of rendering.
                tus.setDeliveryDate(new Date(now));
                String language;
                // The language is the context value's toString(). It is null when the attribute is
                // not configured or has no value.
                if (current.languageAttributeName != null) {
                    Object o = tus.getValueFromContextData(current.languageAttributeName);
                    language = (o == null ? null : o.toString());
                } else {
                    language = null;
                }
                // A renderer or I/O failure here skips the persist step below. The generated list
                // and the cleared flag are therefore not stored, and the next run sees the
                // previous state.
                reportData = Optional.of(renderTokenList(tus, plainList, language, current));
                UserTrailLogger
                        .log(uid, "Generated new matrix card/TAN list (ID=" + plainList.getIdentification() + ").");
                tus.resetOrderedList();
            } else {
                reportData = Optional.empty();
            }

            // At most one persist call per user. Nothing is written when nothing changed.
            if (dirty) {
                current.tokenListPersister.makeTokenUserStructurePersistent(tus);
            }

            return reportData;
        } catch (TokenRendererException e) {
            // Do not propagate exceptions that might be cause by a token user/user:
            // The user is skipped and the next users considered
            LOG.warn(getLogType(), "Error rendering token list for uid \"" + uid + "\". List not generated or rendered.",
                    e);
        } catch (IOException e) {
            LOG.warn(getLogType(),
                    "Error storing rendered token list for uid \"" + uid + "\". List not generated or rendered.", e);
        }
        // Reached only after a logged render or storage failure, in which case the user's changes
        // were not persisted.
        return Optional.empty();
    }

    // Starts from the current time. While the count already recorded for the resulting print date
    // is at or above the limit, it moves the generation date one day in the chosen direction and
    // recomputes. The chosen print date is then recorded, so later users in the same run see it.
    // Example: the limit is 500 and today's print date already has 500, so PAST tries yesterday's
    // generation date, giving a list that expires one day earlier.
    @VisibleForTesting
    Date determineGenerationDate(PrintDateMap printDateMap, ConfigBean cb) {
        Date generationDate = new Date();
        if (cb.maxNoOfCardsToPrintPerDay != null) {
            Date printDate = calculatePrintDate(generationDate, cb);
            while (printDateMap.getCountByDate(printDate) >= cb.maxNoOfCardsToPrintPerDay) {
                // Any value other than PAST, in practice FUTURE, moves the generation date forward
                // and lengthens the list's validity.
                if (cb.shiftDirection.equals(ShiftDirection.PAST)) {
                    generationDate = DateUtils.addDays(generationDate, -1);
                } else {
                    generationDate = DateUtils.addDays(generationDate, 1);
                }
                printDate = calculatePrintDate(generationDate, cb);
            }
            // Recording the chosen date is what spreads a bulk generation across days. Without it,
            // every new card in the run would fall on the same print date.
            printDateMap.put(printDate);
        }
        return generationDate;
    }

    // Synchronizing on the shared generator keeps concurrent callers from using it at the same
    // time.
    private PlainTokenList generateNewTokenList(TokenListGenerator tokenListGenerator, Date generationDate) {
        synchronized (tokenListGenerator) {
            return tokenListGenerator.generatePlainTokenList(generationDate);
        }
    }

    // A new hasher is created for each list around the configured hash function. The result is
    // what gets persisted.
    private HashedTokenList hashTokenList(PlainTokenList plainList, PasswordHash hashFunction) {
        TokenListHasher hasher = new TokenListHasher(hashFunction);
        return hasher.hashList(plainList);
    }

    // Deletes the user's old rendered files if configured, and picks a file name that must not
    // already exist. It builds the renderer's data map from the context data plus list details,
    // renders into memory, and writes and moves the file when an output directory is set. The
    // returned ReportData feeds the aggregate report.
    protected ReportData renderTokenList(TokenUserStructure tokenUserStructure, PlainTokenList list, String language,
            ConfigBean current) throws TokenRendererException, IOException {
        String uid = tokenUserStructure.getUid();

        File localOutputDirectory = current.outputDirectory;
        FileName filename = null;
        File tokenListFile = null;

        if (localOutputDirectory != null) {
            if (current.deleteOldTokenLists) {
                // listFiles returns null on an I/O error, and that case is skipped. The old files
                // are deleted before rendering, so a later rendering failure leaves the user with
                // no rendered file.
                File[] oldLists = current.outputDirectory.listFiles(
                        new ReportDataFilenameFilter(uid, current, localOutputDirectory));
                if (oldLists != null) {
                    for (File oldList : oldLists) {
                        AuditLogger.log(TanBatchTask.class, getLogType(),
                                "Deleting old rendered token list because generated new one for this user. UID = \""
                                        + uid + "\", file = \"" + oldList.getAbsolutePath() + "\"");
                        // A file that cannot be deleted is only logged. The new list is still
                        // rendered.
                        if (!oldList.delete()) {
                            LOG.warn(getLogType(),
                                    "Cannot delete old rendered token list. UID = \"" + uid + "\", file = \"" + oldList
                                            .getAbsolutePath() + "\"");
                        }
                    }
                }
            }
            // The name is built from the prefix, uid, list identification and suffix, which is the
            // same shape that ReportDataFilenameFilter matches for deletion.
            filename = createFileName(tokenUserStructure, list, current);
            File targetDir = current.workingDirectory == null ? current.outputDirectory : current.workingDirectory;
            tokenListFile = new File(targetDir, filename.value());
            // An existing file is never overwritten. This IOException is caught in handleUid,
            // which skips the user without persisting.
            if (tokenListFile.exists()) {
                throw new IOException("File \"" + filename + "\" already exists in directory \""
                        + targetDir.getAbsolutePath() + "\" when storing rendered token list.");
            }
        }

        // A copy is made so that the keys added below do not change the user's own context data
        // container.
        Map<String, Object> map = new HashMap<>(tokenUserStructure.getContextDataContainer());
        map.put("ListId", list.getIdentification());
        // The expiration date is the generation time plus validity millis, formatted as
        // dd.MM.yyyy. Example: a list generated today with 30 days shows the date 30 days from
        // today. DateString is the rendering day.
        map.put("ExpirationDate", TAN_LETTER_DATE_FORMAT
                .format(new Date(list.getGenerationDate().getTime() + current.maximumValidityDaysMillis)));
        map.put("ExpirationDateObject", new Date(list.getGenerationDate().getTime() + current.maximumValidityDaysMillis));
        map.put("DateString", TAN_LETTER_DATE_FORMAT.format(new Date()));

        // This adds the ordering user and order date to the map for the renderer to use.
        TokenOrderInfoUtils.addOrderInfo(map, tokenUserStructure.getListOrderedUser(),
                tokenUserStructure.getListOrderedDate());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // The renderer may write nothing, for example when it delivers the list elsewhere. An
        // empty buffer then produces no file.
        current.tokenListRenderer.renderTokenList(list, tokenUserStructure, language, map, bos);
        if (!(localOutputDirectory == null || bos.size() <= 0)) {
            // tokenListFile is set here, because this branch requires the output directory that
            // was used to build it above.
            try (OutputStream out = Files.newOutputStream(tokenListFile.toPath())) {
                bos.writeTo(out);
                out.flush();
            }

            // When a working directory is used, the finished file is moved into the output
            // directory. The move refuses to replace an existing file of the same name there.
            if (current.workingDirectory != null) {
                File targetFile = new File(current.outputDirectory, filename.value());
                if (targetFile.exists()) {
                    throw new IOException("Cannot move generated file \"" + filename + "\" "
                            + "from working directory (" + current.workingDirectory.getAbsolutePath() + ") "
                            + "to output directory (" + current.outputDirectory + ") "
                            + "because it already exists in the output directory.");
                }
                try {
                    com.taldezo.iam.base.misc.io.Files.replaceFile(tokenListFile, targetFile);
                } catch (IOException e) {
                    throw new IOException("Moving generated file \"" + filename + "\" "
                            + "from working directory (" + current.workingDirectory.getAbsolutePath() + ") "
                            + "to output directory (" + current.outputDirectory + ") "
                            + "failed. Cause: " + e.getMessage());
                }
            }
        }

        // The file name is null when no output directory is configured.
        return new ReportData(language, map, filename);
    }

    private FileName createFileName(TokenUserStructure tokenUserStructure, PlainTokenList list, ConfigBean current) {
        return FileName.builder()
                .prefix(current.fileNamePrefix)
                .element(tokenUserStructure.getUid())
                .element(list.getIdentification())
                .suffix(current.fileNameSuffix)
                .build();
    }

    // Two nulls count as equal, and a single null does not. Otherwise the two numbers are compared
    // by longValue(), so Integer 5 equals Long 5, and 5.7 compares as 5.
    private boolean numberEquals(Number number1, Number number2) {
        if ((number1 == null) && (number2 == null)) {
            return true;
        } else if ((number1 != null) && (number2 != null)) {
            return Long.valueOf(number1.longValue()).equals(number2.longValue());
        } else {
            return false;
        }
    }

    /**
     * Helper method that returns true only if the lists have valid dates and the validity period of
     * the list has elapsed, i.e. the list is expired and must be replaced.
     */
    private boolean hasListExpired(HashedTokenList list, ConfigBean current) {
        // With -1 validity, nothing ever expires.
        if (current.maximumValidityDaysMillis == -1) {
            return false;
        }
        assert (list != null); // Checked earlier on.
        long listGenerationDate = (list.getGenerationDate()).getTime();
        long expiryDate = listGenerationDate + current.maximumValidityDaysMillis;
        // This uses the live clock rather than the run's start time. A list counts as expired only
        // strictly after generation time plus validity.
        return expiryDate < System.currentTimeMillis();
    }

    @Override
    public Task getLogic() {
        // The task object is both the configuration and the executable logic.
        return this;
    }

    // Holds the derived values that one run needs: millisecond durations, a normalised prefix and
    // suffix, the shared generator and the plugin references. The outer class reads its private
    // fields directly, and the setters let tests build a bean without activation.
    @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    public static class ConfigBean {

        /**
         * 0 means no delivery gap is applied.
         */
        private long deliverySecurityGapMillis;
        /**
         * -1 means lists never expire, and it stays -1 unless afterConfigActivation sets a
         * positive value.
         */
        private long maximumValidityDaysMillis = -1;
        /**
         * -1 means no threshold. calculatePrintDate then uses the plain expiry as the print date.
         */
        private long remainingValidityMillisUntilOrderNewList = -1;
        private TokenListGenerator tokenListGenerator;
        /**
         * The "" default stays when no prefix is configured, so the file-name builder and the
         * deletion filter get an empty prefix.
         */
        private String fileNamePrefix = "";
        /**
         * afterConfigActivation always sets this, to "" when no suffix is configured, and the
         * deletion filter quotes it into its pattern.
         */
        private String fileNameSuffix;
        private File outputDirectory;
        private File workingDirectory;
        private String languageAttributeName;
        private boolean deleteOldTokenLists;
        private PasswordHash hashFunctionPlugin;
        private TokenListRenderer tokenListRenderer;
        private TokenListIterator tokenListIterator;
        private TokenListPersister tokenListPersister;
        /**
         * null turns off print-date counting and generation-date shifting.
         */
        private Integer maxNoOfCardsToPrintPerDay;
        private ShiftDirection shiftDirection;

        /**
         * handleAggregateReport uses these getters to choose where to write and where to move the
         * aggregate report.
         */
        public File getOutputDirectory() {
            return outputDirectory;
        }

        public File getWorkingDirectory() {
            return workingDirectory;
        }

        @VisibleForTesting
        public void setMaximumValidityDaysMillis(long maximumValidityDaysMillis) {
            this.maximumValidityDaysMillis = maximumValidityDaysMillis;
        }

        @VisibleForTesting
        public void setMaxNoOfCardsToPrintPerDay(Integer maxNoOfCardsToPrintPerDay) {
            this.maxNoOfCardsToPrintPerDay = maxNoOfCardsToPrintPerDay;
        }

        @VisibleForTesting
        public void setTokenListPersister(TokenListPersister tokenListPersister) {
            this.tokenListPersister = tokenListPersister;
        }

        @VisibleForTesting
        public void setShiftDirection(ShiftDirection shiftDirection) {
            this.shiftDirection = shiftDirection;
        }
    }

    // The direction determineGenerationDate moves a generation date when its print date is full.
    // The plugin's default is PAST.
    enum ShiftDirection {
        FUTURE,
        PAST
    }

    // Matches only the rendered files of one uid in one directory, for deletion when that user
    // gets a new list.
    private static final class ReportDataFilenameFilter implements FilenameFilter {
        private final String uid;
        private final ConfigBean current;
        private final File localOutputDirectory;

        private ReportDataFilenameFilter(String uid, ConfigBean current, File localOutputDirectory) {
            this.uid = uid;
            this.current = current;
            this.localOutputDirectory = localOutputDirectory;
        }

        /**
         * String.matches needs the whole file name to match: the quoted base, one or more digits,
         * then the quoted suffix. Pattern.quote makes characters such as "." in the prefix or
         * suffix literal rather than regex wildcards.
         */
        @Override
        public boolean accept(File dir, String name) {
            // The trailing "-" keeps uid "ab" from matching the files of uid "abc", and the list
            // id's digits up to the suffix keep it from matching those of uid "ab-c".
            FileName fileNameBase = FileName.builder()
                    .prefix(current.fileNamePrefix)
                    .element(uid)
                    .build()
                    .append("-");
            // The directory check limits deletion to the configured output directory.
            return dir.equals(localOutputDirectory)
                    && name.matches(Pattern.quote(fileNameBase.value()) + "\\d+" + Pattern.quote(current.fileNameSuffix));
        }
    }
}
