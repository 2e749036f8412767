/*
 * Describes one log file for the viewer: its name translation key, file path, encoding and
 * optional filter patterns, filled in by the plugin framework or by the Lombok builder and
 * constructors. The encoding string is handled in two stages. validateConfig reads it from the raw
 * configuration and reports a bad charset name against the "encoding" property.
 * afterConfigActivation later turns the same trimmed string into the cached Charset that
 * getCharset hands out. Filter patterns are looked up by their own name translation key.
 */
package com.taldezo.iam.admin.application.configuration.logviewer;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import jakarta.annotation.Nullable;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/** A log file to be viewed in the Log Viewer. */
@Builder
@NoArgsConstructor
@Plugin(
        displayName = LogFile.LOG_FILE_DISPLAY_NAME,
        description =
                "Defines a log file to be viewed. The file name is relative to the current directory or an"
                        + " absolute path name. The underlying log file loader also looks for rotated log files by"
                        + " adding .N to the file name.  (Where N is a whole number starting with 1). This works for"
                        + " example with the rolling file appender of Log4J.")
@AllArgsConstructor
public class LogFile {

    public static final String LOG_FILE_DISPLAY_NAME = "Log File";

    /**
     * Both afterConfigActivation and validateConfig compare the trimmed encoding against this
     * value case-sensitively, so "platform_default" is not matched and goes to Charset.forName,
     * where it fails.
     */
    private static final String CHARSET_PLATFORM_DEFAULT = "PLATFORM_DEFAULT";

    @Getter
    @StringProperty(
            description =
                    "Defines the translation key for the logfile name. The translations must be provided in the"
                            + " string_XX.properties. ",
            suggestedValues = {
                "logViewer.usertrail.name",
                "logViewer.login-app.name",
                "logViewer.admin-app.name",
                "logViewer.servicecontainer-app.name",
            },
            optional = false)
    private String nameTranslationKey;

    @FileProperty(
            description = "The path to the log file.",
            optional = false,
            assureExistence = false,
            exampleValues = {
                "instances/XYZ/logs/medusa-usertrail.log",
                "instances/XYZ/logs/adminapp-parsable.log",
                "instances/XYZ/logs/loginapp-parsable.log",
                "instances/XYZ/logs/transaction-approval-parsable.log",
                "instances/XYZ/logs/api-policy-service-parsable.log",
                "instances/XYZ/logs/servicecontainerapp-parsable.log",
            })
    private File file;

    /**
     * If this field is null or blank when afterConfigActivation runs, the code falls back to the
     * platform default charset, not to UTF-8.
     */
    @StringProperty(
            description =
                    "The file encoding of the logfile. If left unconfigured the UTF-8 encoding (matching the Airlock"
                            + " IAM default logger configuration) is used."
                            + "<p>Set to "
                            + CHARSET_PLATFORM_DEFAULT
                            + " to use the platform's default encoding.</p>",
            optional = true,
            suggestedValues = {
                "UTF-8",
                "ISO-8859-1",
                "windows-1252",
                CHARSET_PLATFORM_DEFAULT,
            },
            defaultValue = "UTF-8")
    private String encoding;

    /**
     * Searched in list order by getFilterPatternByNameTranslationKey, so with duplicate keys the
     * earlier entry wins.
     */
    @PluginListProperty(
            description =
                    "A set of predefined filter patterns can be defined per logfile.",
            optional = true)
    @Getter
    private List<FilterPattern> filterPatterns;

    /**
     * Set only by afterConfigActivation and null before it runs; getCharset covers that gap.
     */
    private Charset charset;

    /**
     * Linear scan that returns the first pattern whose key equals the argument case-sensitively,
     * or null if none matches. Strings.CS.equals treats two nulls as equal, so a null argument
     * matches a pattern that has no key.
     */
    public @Nullable FilterPattern getFilterPatternByNameTranslationKey(
            final String nameTranslationKey) {
        for (final FilterPattern filterPattern : filterPatterns) {
            if (Strings.CS.equals(nameTranslationKey, filterPattern.getNameTranslationKey())) {
                return filterPattern;
            }
        }

        return null;
    }

    public File getFile() {
        return file;
    }

    public Charset getCharset() {
        // Falls back to the platform default when activation has not yet set the field.
        return charset != null ? charset : Charset.defaultCharset();
    }

    @AfterConfigActivation
    void afterConfigActivation() throws InitializeException {
        // trimToNull makes "" and whitespace-only values null, and turns " ISO-8859-1 " into
        // "ISO-8859-1" before the lookup.
        String trimmedEncoding = StringUtils.trimToNull(encoding);
        // Null is excluded here because Charset.forName rejects a null name with an
        // IllegalArgumentException instead of the two exceptions caught below.
        if (trimmedEncoding != null && !CHARSET_PLATFORM_DEFAULT.equals(trimmedEncoding)) {
            try {
                charset = Charset.forName(trimmedEncoding);
            } catch (IllegalCharsetNameException e) {
                // Both lookup failures become InitializeException with the trimmed name, so
                // activation of this plugin fails rather than leaving the charset unset.
                throw new InitializeException("illegal charset name: " + trimmedEncoding);
            } catch (UnsupportedCharsetException e) {
                throw new InitializeException("unsupported charset: " + trimmedEncoding);
            }
        } else {
            // Covers both an unset encoding and the PLATFORM_DEFAULT value.
            charset = Charset.defaultCharset();
        }
    }

    /**
     * Runs on the stored configuration rather than on an activated instance, so it reads the
     * effective "encoding" value by property name, which must match the field name. It applies the
     * same trim and sentinel rules as afterConfigActivation, so a value that passes here also
     * resolves there on the same JVM.
     */
    @ConfigurationValidator
    public static void validateConfig(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment valenv)
            throws ConfigurationException {
        final String encodingStr =
                StringUtils.trimToNull(
                        StringPropertyValueReader.effectiveStringConfigValue(
                                config, "encoding", env, context));
        if (encodingStr != null && !CHARSET_PLATFORM_DEFAULT.equals(encodingStr)) {
            try {
                // The returned Charset is discarded; the call only makes an invalid or unavailable
                // name throw.
                Charset.forName(encodingStr);
            } catch (IllegalCharsetNameException e) {
                throw new PropertyConstraintViolationException(
                        "encoding",
                        config,
                        env,
                        context,
                        "illegal file encoding name: " + encodingStr);
            } catch (UnsupportedCharsetException e) {
                // An unknown but syntactically valid name such as "UTF-9" ends up here rather than
                // in the illegal-name branch.
                throw new PropertyConstraintViolationException(
                        "encoding",
                        config,
                        env,
                        context,
                        "unsupported file encoding: " + encodingStr);
            }
        }
    }
}
