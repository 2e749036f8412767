/*
 * Holds the top-level Log Viewer configuration: an ordered list of LogFile entries, an optional
 * list of ColoringRule entries for highlighting, an optional LogFile to select first, and a flag
 * for logging configuration differences on activation. Fields are filled by the plugin framework
 * through the property annotations or by the Lombok builder and constructors. The getters expose
 * them to callers. getInitiallySelectedLogFile reduces the referenced LogFile to its name
 * translation key, which identifies the same file among the entries of getLogFiles. @Groups puts
 * the properties into two groups, and only "Basic Settings" is open.
 */
package com.taldezo.iam.admin.application.configuration.logviewer;

import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A log viewer configuration, with a list of logfiles to view and optional color schemes for
 * highlighting messages.
 */
@Builder
@NoArgsConstructor
@Plugin(
        description =
                "<p>When configured, enables the Log Viewer, which allows viewing messages from log files.</p>\n"
                        + "<p>The available log files as well as their order can be customized here. You may also define a"
                        + " set of filter\nrules, which can be selected by admins to view specific log messages.</p>\n"
                        + "<p>In addition, color schemes can be defined, which highlight specific messages with the"
                        + " selected colors.</p>")
@Groups(
        groupSequence = {"Basic Settings", "Advanced Settings"},
        openGroups = "Basic Settings")
@AllArgsConstructor
public class LogViewer {

    // At least one entry is required (minElements = 1, not optional), and the list order is the
    // order shown to users. The display name may refer to the constant declared below because it
    // is a compile-time constant.
    @PluginListProperty(
            description =
                    "<p>The list of log files that will appear in the log viewer.</p>\n"
                            + "<p>The order of the log files in this property is used in the Log Viewer as well.</p>",
            optional = false,
            displayName = LOGFILES_DISPLAY_NAME,
            minElements = 1)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<LogFile> logfiles;

    // Referenced by the annotation on logfiles above, so it must stay a compile-time constant.
    public static final String LOGFILES_DISPLAY_NAME = "Logfiles";

    // Exposed through a Lombok getter that returns the configured list of ColoringRule entries.
    @Getter
    @PluginListProperty(
            description =
                    "<p>Defines color schemes for the Log Viewer. Messages are matched using regular expressions.</p>\n"
                            + "<p>If the log line matches more than one pattern, the first matching rule is used.\n"
                            + "The log level is matched first and then the message text. If no scheme is defined, the"
                            + " following\ndefault scheme is used:<p>\n"
                            + "<ul>\n"
                            + "<li>Error messages (log level \"ERROR\") are marked red.</li>\n"
                            + "<li>Warning messages (log level \"WARN\") are marked yellow.</li>\n"
                            + "<li>Successful authentication lines are marked green.</li>\n"
                            + "</ul>",
            displayName = COLOR_SCHEME_DISPLAY_NAME,
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<ColoringRule> colorScheme;

    // Referenced by the colorScheme annotation above, so it must stay a compile-time constant.
    public static final String COLOR_SCHEME_DISPLAY_NAME = "Color Scheme";

    /**
     * Defines the logfile to select as default when the log viewer is opened. This is only evaluated
     * once per browser session. The selected log file is then remembered.
     */
    @PluginProperty(
            description =
                    "<p>This property serves two purposes:</p>\n"
                            + "<p>Firstly, it defines the log file that is selected when the Log Viewer is first opened during a browser"
                            + " session.\n"
                            + "When reopening the Log Viewer during the same session, the last selected log file is remembered.</p>\n"
                            + "<p>Secondly, it defines the log file that is opened when switching to the Log Viewer from the User Activity"
                            + " Tab.\n"
                            + "In this case, it will always open the file defined by this property.</p>\n"
                            + "<p>If left undefined, the first log file in the list is used instead.</p>",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private LogFile initiallySelectedLogFile;

    /**
     * Indicates if the difference between old and new configuration shall be logged when a
     * configuration is activated.
     */
    @BooleanProperty(
            description =
                    "<p>If enabled, the difference between the previously activated configuration and the newly activated"
                            + " configuration\n"
                            + "gets logged to the <b>Adminapp log file</b> when a configuration is activated in the Config"
                            + " Editor.</p>\n"
                            + "<p>For example, if the Radius service port gets changed, the following log message is logged:</p>\n"
                            + "<p><tt>\n"
                            + "\t&lt;property name=\"port\"&gt;1812&lt;/property&gt;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;property"
                            + " name=\"port\">1813&lt;/property&gt;\n"
                            + "<tt></p>\n"
                            + "<p>Please be aware that enabling this setting has no effect for the current activation, but for"
                            + " future ones.</p>",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean logConfigChanges;

    /** Returns the name translation key of the initially selected log file, if one is configured. */
    public Optional<String> getInitiallySelectedLogFile() {
        // Empty when no file is configured, and also empty when that LogFile has a null key,
        // because Optional.map turns a null result into empty.
        return Optional.ofNullable(initiallySelectedLogFile).map(LogFile::getNameTranslationKey);
    }

    public List<LogFile> getLogFiles() {
        // Returns the stored list itself, not a copy, so changes made by a caller show up in this
        // configuration.
        return logfiles;
    }

    public boolean shouldLogConfigChanges() {
        // Java initialises the field to false when nothing sets it, which agrees with the
        // annotation's defaultValue of "false".
        return logConfigChanges;
    }
}
