/*
 * Contract for writing an Aspose document to a stream in one output format and naming that
 * format's file extension.
 */
package com.taldezo.iam.core.misc.renderer.saveaction;

import com.aspose.words.Document;

import java.io.IOException;
import java.io.OutputStream;

public interface SaveAction {
    String getFileNameExtension();

    void saveDocument(Document document, OutputStream os) throws IOException;
}
