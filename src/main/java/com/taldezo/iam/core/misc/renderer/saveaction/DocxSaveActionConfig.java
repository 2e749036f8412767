/*
 * Plugin configuration that produces DocxSaveAction instances from its annotated properties.
 * afterConfigActivation fills the config's own FontSettings object from the optional fonts folder
 * through FontLoader. getSaveAction then hands that same object, together with the extension, to
 * each new DocxSaveAction. The object is shared rather than copied, so a later reactivation
 * changes the font sources seen by actions built earlier as well.
 */
package com.taldezo.iam.core.misc.renderer.saveaction;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.aspose.words.FontSettings;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description =
                "Configuration generating a DOCX file."
                        + " Saves the document as an Office Open XML WordprocessingML Document (macro-free)",
        displayName = "DOCX Save Option")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DocxSaveActionConfig implements SaveActionConfig {

    @StringProperty(
            description = "File name extension for the generated DOCX file.",
            optional = true,
            defaultValue = ".docx")
    private String fileNameExtension;

    /**
     * Null means no extra folder: FontLoader then keeps only the system font sources, and it
     * throws InitializeException if there are none.
     */
    @FileProperty(
            description =
                    "<p>\n" +
                    "The absolute or relative path containing all <i>TrueType</i> fonts required for the conversion.<br/>\n" +
                    "This is mandatory on unix-like operating systems and optional on Windows where the installed\n" +
                    "Windows fonts will always be included automatically.\n" +
                    "</p>\n" +
                    "When loading a document in the DOCX format and saving it back as DOCX, configuring custom fonts might not\n" +
                    "have a significant impact. The reason is that the DOCX format already embeds the font information within the\n" +
                    "document itself. This means that the font information is preserved during the save operation, and font\n" +
                    "substitution might not be necessary. However, there can be scenarios where using this property can still be\n" +
                    "useful, even when working with DOCX files. For example:\n" +
                    "<p>\n" +
                    "1. Font Substitution: When rendering or converting a document, IAM may encounter fonts that are not available\n" +
                    "on the system where the operation is being performed. By defining font sources, you provide IAM with a list\n" +
                    "of locations to search for required fonts. This enables IAM to automatically substitute missing fonts with\n" +
                    "available alternatives from the defined font sources.\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "2. Consistent Rendering: Defining font sources allows you to ensure consistent font rendering across\n" +
                    "different systems. By specifying the exact font sources to be used, you can guarantee that the same fonts\n" +
                    "will be available and utilized, regardless of the system where the document is processed. This can be\n" +
                    "crucial for maintaining consistent visual appearance, especially when sharing documents across different environments.\n" +
                    "</p>\n" +
                    "In order to reflect changes from the file system, reactivating the IAM configuration is required.\n",
            optional = true,
            exampleValues = {"/opt/acme/fonts", "instances/common/fonts"},
            assureExistence = true,
            isDirectory = true)
    private File fontsPath;
    /**
     * Final and initialized here, so Lombok leaves it out of the all-args constructor and the
     * builder. Each config therefore starts with its own fresh FontSettings.
     */
    private final FontSettings fontSettings = new FontSettings();

    @Override
    public SaveAction getSaveAction() {
        // Meant to be called after activation; until then fontSettings still holds the library's
        // default sources rather than the ones FontLoader selects.
        return DocxSaveAction.builder().fileExtension(fileNameExtension).fontSettings(fontSettings).build();
    }

    @AfterConfigActivation
    void afterConfigActivation() throws InitializeException {
        // Runs on each activation and rebuilds the sources from scratch, so a changed fonts folder
        // takes effect only after reactivation. Any InitializeException from FontLoader propagates
        // to the caller.
        FontLoader.loadFonts(fontsPath, fontSettings);
    }
}
