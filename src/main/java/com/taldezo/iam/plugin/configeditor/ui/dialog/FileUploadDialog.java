/*
 * Shows a modal window whose upload field writes the chosen file to a temporary file through a
 * TempFileReceiver. On success the window removes itself, and the file, original name and MIME
 * type stay readable through the getters. On failure the receiver is replaced and an error
 * notification is shown, so the user can retry in the same window.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.plugin.configeditor.util.TempFileReceiver;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.v7.ui.Upload;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;

public class FileUploadDialog extends Window implements Upload.SucceededListener, Upload.FailedListener {

    /**
     * Not final because a failed upload swaps in a new receiver; the getters always read the
     * current one.
     */
    private TempFileReceiver uploadReceiver;

    @SuppressWarnings("squid:S2093")
    @SuppressFBWarnings(value = {"MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR"})
    public FileUploadDialog() {
        setWidth(300, Unit.PIXELS);
        setCaption("Upload an IAM configuration");
        setModal(true);
        setResizable(false);

        VerticalLayout vl = new VerticalLayout();

        // headline label
        vl.addComponent(new Label("Select the file to be uploaded:"));

        // add upload field
        uploadReceiver = new TempFileReceiver("medusa-config-upload-");
        Upload upload = new Upload(null, uploadReceiver);
        upload.setId("uploadButton");
        // Immediate mode starts the upload as soon as a file is chosen, without a separate submit
        // button.
        upload.setImmediate(true);
        upload.addSucceededListener(this);
        upload.addFailedListener(this);
        vl.addComponent(upload);
        vl.setComponentAlignment(upload, Alignment.MIDDLE_RIGHT);

        setContent(vl);
    }

    public File getUploadedFile() {
        return uploadReceiver.getTempFile();
    }

    public String getFilename() {
        return uploadReceiver.getOrigFileName();
    }

    public String getMimeType() {
        return uploadReceiver.getFileMimeType();
    }

    @Override
    public void uploadSucceeded(Upload.SucceededEvent event) {
        UI.getCurrent().removeWindow(FileUploadDialog.this);
    }

    @Override
    public void uploadFailed(Upload.FailedEvent event) {
        // The new receiver is set on the upload so the next attempt writes into it, not into the
        // failed one.
        uploadReceiver = new TempFileReceiver();
        event.getUpload().setReceiver(uploadReceiver);
        Notification.show("Upload failed: " + event.getReason().getMessage(), Notification.Type.ERROR_MESSAGE);
    }
}
