/*
 * Holds the options for exporting the user list as CSV: basic or full user data, which context
 * data keys to add, the character set and the field separator. The getters return each field
 * unchanged, so the annotation defaults only reach an instance filled through the plugin
 * properties. An instance made with the builder or a constructor keeps null for each value left
 * unset.
 */
package com.taldezo.iam.admin.application.configuration.users;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "CSV Users Export",
        description = "Specifies what data to include in the export. A download button is included "
                + "on the user list page. When pressed the current selection (filter) "
                + "of users are downloaded as a CSV file.<p>For efficiency reasons, "
                + "prefer using a \"User Store Configuration\" over a \"User Persister Configuration\".</p>"
)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CsvUsersExportConfig implements UsersExportConfig {

    public enum DownloadType {
        BASIC, FULL
    }

    @EnumProperty(
            optional = true,
            defaultValue = "BASIC",
            description = "Valid values of this property are: "
                    + "<ul> "
                    + "<li><b>BASIC</b>: The downloaded file contains only "
                    + "basic infos about the user (username, roles) plus the context data selected by the context keys.</li>"
                    + "<li><b>FULL</b>: The downloaded file contains all available data about the user plus the context data.</li>"
                    + "</ul>"
    )
    private DownloadType type;

    @StringListProperty(
            optional = true,
            exampleElements = {"surname", "givenname"},
            description = "This property specifies a list of keys of the context data values to be included in the "
                    + "user data download file. Only values are included that the admin user is allowed to "
                    + "see (according to authorization settings)."
    )
    private List<String> contextKeys;

    /**
     * Unlike the separator below, which only lists suggested values, this property lists allowed
     * values, seven charset names in all.
     */
    @StringProperty(
            optional = true,
            defaultValue = "UTF-8",
            allowedValues = {"UTF-8", "ISO-8859-1",
                "UTF-16", "UTF-16BE", "UTF-16LE",
                "US-ASCII", "ISO-8859-15"},
            description = "Defines the character set to use when exporting the user list as CSV file."
    )
    private String charset;

    @StringProperty(
            optional = true,
            defaultValue = ";",
            suggestedValues = {",", ";", ":", "|"},
            description = "This property specifies the separation character used in the generated "
                    + "CSV file in order to separate fields from eachother. "
                    + "Usually, a comma is used but, e.g., Excel requires this to be a semicolon. "
                    + "To use the generated file with Excel, use a semicolon, to use it with most programs, use a comma. "
                    + "The separator character MAY be surrounded by double quotes. "
                    + "E.g., the space character is specified as \" \"."
    )
    private String separationCharacter;

    public DownloadType getType() {
        return type;
    }

    public List<String> getContextKeys() {
        // Returns null when not configured, since contextKeys has no default; the authorization
        // filtering described for this property is not applied here.
        return contextKeys;
    }

    public String getCharset() {
        return charset;
    }

    public String getSeparationCharacter() {
        // Returns the raw string, so a separator configured in double quotes, such as " " for a
        // space, comes back with its quotes, and removing them is left to the caller.
        return separationCharacter;
    }

}
