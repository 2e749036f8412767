/*
 * Writes an Aspose.Words document to a stream as PDF. It builds fresh PdfSaveOptions on each call
 * and can switch them to PDF/A-1b with full font embedding. Before saving, it applies the shared
 * font settings and a warning callback that logs.
 */
package com.taldezo.iam.core.misc.renderer.saveaction;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.aspose.words.Document;
import com.aspose.words.FontSettings;
import com.aspose.words.PdfSaveOptions;

import java.io.IOException;
import java.io.OutputStream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

/**
 * Saving as PDF file.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class PdfSaveAction implements SaveAction {
    private static final ELogger LOG = ELoggerFactory.getLogger(PdfSaveAction.class);

    @NonNull
    private final String fileExtension;
    /**
     * A primitive, so the builder leaves it false when it is not set, and no null check applies.
     */
    private boolean pdfA1bCompliance;
    @NonNull
    private final FontSettings fontSettings;

    @Override
    public void saveDocument(final Document document, final OutputStream os) throws IOException {
        try {
            final PdfSaveOptions opt = new PdfSaveOptions();
            if (pdfA1bCompliance) {
                // PDF/A-1b compliance level
                opt.setCompliance(5);
                // Embeds whole font files instead of subsets of the glyphs that are used.
                opt.setEmbedFullFonts(true);
            }

            // Set just before saving, so the font sources loaded at the latest activation are the
            // ones used.
            document.setFontSettings(fontSettings);
            document.setWarningCallback(new AsposeWarningCallback(LOG));
            document.save(os, opt);
        } catch (final Exception e) {
            // Same wrapping as the DOCX path: any exception becomes an IOException that keeps the
            // cause.
            throw new IOException("Error saving file as PDF", e);
        }
    }

    @Override
    public String getFileNameExtension() {
        return fileExtension;
    }
}
