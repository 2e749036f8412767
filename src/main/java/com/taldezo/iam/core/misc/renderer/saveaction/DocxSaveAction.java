/*
 * Writes an Aspose.Words document to a stream as DOCX. It uses the FontSettings it was built with
 * and sends library warnings to the log through AsposeWarningCallback. DocxSaveActionConfig
 * creates instances through the builder.
 */
package com.taldezo.iam.core.misc.renderer.saveaction;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.aspose.words.Document;
import com.aspose.words.FontSettings;
import com.aspose.words.SaveFormat;

import java.io.IOException;
import java.io.OutputStream;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Saving as DOCX file.
 */
@Builder
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public final class DocxSaveAction implements SaveAction {
    private static final ELogger LOG = ELoggerFactory.getLogger(DocxSaveAction.class);

    @NonNull
    private final String fileExtension;

    @NonNull
    private final FontSettings fontSettings;

    @Override
    public void saveDocument(final Document document, final OutputStream os) throws IOException {
        try {
            // Each call overwrites the document's font settings and warning callback. If the same
            // Document is later saved by another action, it takes on that action's settings.
            document.setFontSettings(fontSettings);
            document.setWarningCallback(new AsposeWarningCallback(LOG));
            document.save(os, SaveFormat.DOCX);
        } catch (final Exception e) {
            throw new IOException("Error saving file as DOCX", e);
        }
    }

    @Override
    public String getFileNameExtension() {
        return fileExtension;
    }
}
