/*
 * Receives an upload into a temporary file: Vaadin calls receiveUpload with the client's file name
 * and MIME type, which records both, creates a temp file named from the prefix and the uploaded
 * name, and returns a stream writing to it. The getters return null before any upload and
 * afterwards describe only the most recent one.
 */
package com.taldezo.iam.plugin.configeditor.util;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.vaadin.v7.ui.Upload;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class TempFileReceiver implements Upload.Receiver {
    private static final ELogger LOG = ELoggerFactory.getLogger(TempFileReceiver.class);
    private final String tempFilePrefix;
    private String fileMimeType;
    private String origFileName;
    private File target;

    public TempFileReceiver() {
        this("medusa-upload-");
    }

    public TempFileReceiver(String tempFilePrefix) {
        this.tempFilePrefix = tempFilePrefix;
    }

    @Override
    public OutputStream receiveUpload(String filename, String mimeType) {
        origFileName = filename;
        fileMimeType = mimeType;
        try {
            target = File.createTempFile(tempFilePrefix, filename);
            // Deleted only when the JVM exits, not when the upload finishes.
            target.deleteOnExit();
            return Files.newOutputStream(target.toPath());
        }
        catch (IOException e) {
            LOG.error(LogTypes.SERVER_INFO_SYS, "Upload failed: " + e.getMessage(), e);
            return null;
        }
    }

    public String getFileMimeType() {
        return fileMimeType;
    }

    public String getOrigFileName() {
        return origFileName;
    }

    public File getTempFile() {
        return target;
    }
}
