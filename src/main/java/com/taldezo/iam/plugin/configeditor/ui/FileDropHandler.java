/*
 * Accepts any drop on its wrapper component. When the drop carries desktop files, the first file
 * is streamed into a temporary file and handed to the application. The nested stream variable ties
 * one Html5File to one TempFileReceiver: Vaadin asks it for the output stream and later reports
 * whether the upload finished or failed. On success, the config format is chosen from the file's
 * MIME type, and the application decides whether to load or import. On failure, the partial
 * temporary file is deleted.
 */
package com.taldezo.iam.plugin.configeditor.ui;

import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.util.ConfigMimeTypes;
import com.taldezo.iam.plugin.configeditor.util.TempFileReceiver;
import com.taldezo.iam.system.config.ConfigFormat;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptAll;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.server.StreamVariable;
import com.vaadin.ui.DragAndDropWrapper;
import com.vaadin.ui.Html5File;

import java.io.OutputStream;

/**
 * Loads a configuration file (or imports a snippet) that is dropped from the desktop onto the
 * plugin tree, like an upload. Other drops are ignored.
 */
public class FileDropHandler implements DropHandler {

    private final ConfigEditorApplication app;

    public FileDropHandler(ConfigEditorApplication app) {
        this.app = app;
    }

    @Override
    public void drop(DragAndDropEvent event) {
        // Drops of components or other non-wrapper transferables carry no files and end here.
        if (!(event.getTransferable() instanceof DragAndDropWrapper.WrapperTransferable transferable)) {
            return;
        }
        Html5File[] files = transferable.getFiles();
        // One configuration at a time: only the first file is used.
        if (files != null && files.length > 0) {
            files[0].setStreamVariable(new ConfigFileStreamVariable(files[0]));
        }
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // Every drop is accepted on the client side; the filtering happens in drop.
        return AcceptAll.get();
    }

    private final class ConfigFileStreamVariable implements StreamVariable {

        private final Html5File file;
        private final TempFileReceiver receiver = new TempFileReceiver();

        private ConfigFileStreamVariable(Html5File file) {
            this.file = file;
        }

        @Override
        public OutputStream getOutputStream() {
            // The receiver's temporary file is the one that streamingFinished later reads and
            // streamingFailed deletes.
            return receiver.receiveUpload(file.getFileName(), file.getType());
        }

        @Override
        public boolean listenProgress() {
            // Returning false means onProgress is not called during the upload.
            return false;
        }

        @Override
        public void onProgress(StreamingProgressEvent event) {
            // no progress shown
        }

        @Override
        public void streamingStarted(StreamingStartEvent event) {
            // nothing to prepare
        }

        @Override
        public void streamingFinished(StreamingEndEvent event) {
            // The format comes from the MIME type the browser reports, not from the file contents.
            ConfigFormat configFormat = ConfigMimeTypes.configFormatForMimeType(file.getType());
            app.loadUploadedConfigOrImportSnippet(receiver.getTempFile(), configFormat);
        }

        @Override
        public void streamingFailed(StreamingErrorEvent event) {
            if (receiver.getTempFile() != null) {
                receiver.getTempFile().delete();
            }
        }

        @Override
        public boolean isInterrupted() {
            return false;
        }
    }
}
