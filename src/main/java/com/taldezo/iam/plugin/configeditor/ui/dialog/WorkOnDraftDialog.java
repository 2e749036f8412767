/*
 * Confirmation dialog that asks whether to keep editing a saved draft configuration or load the
 * active one, which discards the draft. The message is HTML and includes the draft's metadata when
 * that is given.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.plugin.framework.misc.config.ConfigHistoryItem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.Optional;

public class WorkOnDraftDialog extends ConfirmationDialog {

    private static final String TITLE = "Continue working on draft?";
    private static final String CONFIRMATION_BUTTON_TEXT = "Work on Draft";
    private static final String CANCEL_BUTTON_TEXT = "Use active configuration";

    @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public WorkOnDraftDialog(Optional<ConfigHistoryItem> draftMetaData) {
        setTitle(TITLE);
        setId("workOnDraftDialog");
        setMessage(buildMessage(draftMetaData));
        setConfirmButtonText(CONFIRMATION_BUTTON_TEXT);
        setCancelButtonText(CANCEL_BUTTON_TEXT);
        setClosable(false);
        // With no close button and no close shortcuts, the user must leave through one of the two
        // buttons.
        removeAllCloseShortcuts();
    }

    private String buildMessage(Optional<ConfigHistoryItem> draftMetaData) {
        return "<p>A draft configuration file is available. " + getMetaDataString(draftMetaData) + "</p> " +
                "<p>Would you like to continue working on this draft or load the currently active configuration (discards the draft) ?</p>";
    }

    private String getMetaDataString(Optional<ConfigHistoryItem> draftMetaData) {
        String metaDataString = "";

        // Without metadata the string stays empty and the message holds only the general text. A
        // missing date or author is shown as "-", and the date uses the formatter shared with
        // LoadWorkingCopyDialog.
        if(draftMetaData.isPresent()){
            Optional<Date> draftDate = Optional.ofNullable(draftMetaData.get().getDate());
            Optional<String> author = Optional.ofNullable(draftMetaData.get().getAuthor());

            metaDataString ="<br/>Date: <b>" + draftDate.map(LoadWorkingCopyDialog.CONFIG_DATE_FORMATTER::format).orElse("-") + "</b>" +
                    "</br>Author: \"<b>" + author.orElse("-") + "\"</b>";
        }

        return metaDataString;
    }
}
