/*
 * Plugin configuration that produces PdfSaveAction instances, passing on the extension, the
 * PDF/A-1b flag and a FontSettings object it owns. afterConfigActivation loads that object's
 * sources through FontLoader. Every action built by getSaveAction holds the same object, so
 * reloading fonts also affects actions built earlier. Apart from the compliance flag, it matches
 * DocxSaveActionConfig.
 */
package com.taldezo.iam.core.misc.renderer.saveaction;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.aspose.words.FontSettings;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Configuration generating a PDF file. Saves the document as PDF (Adobe Portable Document) format.",
        displayName = "PDF Save Option")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public final class PdfSaveActionConfig implements SaveActionConfig {

    @StringProperty(
            description = "File name extension for the generated PDF file.",
            optional = true,
            defaultValue = ".pdf")
    private String fileNameExtension;

    /**
     * Null leaves only the system font sources, and FontLoader throws InitializeException if there
     * are none.
     */
    @FileProperty(
            description = "The absolute or relative path containing all <i>TrueType</i> fonts required for the conversion."
                    + "<br/>"
                    + "This is mandatory on unix-like operating systems and optional on Windows where the installed Windows fonts"
                    + " will always be included automatically."
                    + " In order to reflect changes from the file system, reactivating the IAM configuration is required.",
            optional = true,
            exampleValues = {"/opt/acme/fonts", "instances/common/fonts"},
            assureExistence = true,
            isDirectory = true)
    private File fontsPath;

    /**
     * Copied into each action built afterwards; actions already built keep the value they were
     * given.
     */
    @BooleanProperty(
            description =
                    "<p>Produced PDFs shall be PDF/A-1b compliant (PDF 1.4) instead of default PDF 1.5 files."
                            + "<br/>"
                            + "PDF/A-1b has the objective of ensuring reliable reproduction of the visual appearance of the document."
                            + "<br/>"
                            + "All fonts are automatically embedded and must also be legally embeddable for unlimited, universal rendering."
                            + "<br/>"
                            + "Only set this value if this compliance is explicitly needed or if you need PDF 1.4"
                            + " documents.</p>"
                            + "<p>"
                            + "<b>Attention:</b> Please also specify the \"Fonts Path\" above and add all necessary fonts in"
                            + " order to generate PDF/A-1b compliant files.</p>",
            optional = true,
            defaultValue = "false",
            displayName = "PDF/A-1b compliance")
    private boolean pdfA1bCompliance;
    /**
     * Final and initialized here, so it is excluded from the generated constructors and builder.
     * Every action built by this config shares this one instance.
     */
    private final FontSettings fontSettings = new FontSettings();

    @Override
    public SaveAction getSaveAction() {
        // Expects afterConfigActivation to have run; otherwise the FontSettings still carries the
        // library's default sources.
        return PdfSaveAction.builder()
                .fileExtension(fileNameExtension)
                .fontSettings(fontSettings)
                .pdfA1bCompliance(pdfA1bCompliance)
                .build();
    }

    @AfterConfigActivation
    void afterConfigActivation() throws InitializeException {
        // Runs on every activation. FontLoader resets the sources first, so a changed folder
        // replaces the old one rather than adding to it.
        FontLoader.loadFonts(fontsPath, fontSettings);
    }
}
