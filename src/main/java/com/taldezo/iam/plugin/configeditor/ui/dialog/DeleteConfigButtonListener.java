/*
 * Handles a click that deletes the configuration file selected in a LoadWorkingCopyDialog by
 * moving it into a .deleted-configs directory beside the directory that holds it. The dialog
 * supplies the selected file, and with no selection nothing happens. The dialog is told to drop
 * the file from its list only after the move succeeds. Failures are logged through the dialog's
 * logger and shown as an error notification, and the file stays where it was.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.elog.api.LogTypes;
import com.google.common.annotations.VisibleForTesting;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

class DeleteConfigButtonListener implements Button.ClickListener {

  private final LoadWorkingCopyDialog loadWorkingCopyDialog;

  DeleteConfigButtonListener(final LoadWorkingCopyDialog loadWorkingCopyDialog) {
    this.loadWorkingCopyDialog = loadWorkingCopyDialog;
  }

  @Override
  public void buttonClick(final Button.ClickEvent event) {
    loadWorkingCopyDialog
        .getSelectedConfigFile()
        .ifPresent(
            file -> {
              final boolean moveSuccessful = moveFileToDeletedDirectory(file);
              if (moveSuccessful) {
                loadWorkingCopyDialog.removeConfigFileToBeDeleted();
              }
            });
  }

  /**
   * For /inst/working/a.xml, the working copies directory is /inst/working, its parent is /inst,
   * and the target is /inst/.deleted-configs/a.xml; the sibling resolution and the directory
   * creation both name the same directory. An IllegalStateException is thrown when either parent
   * is missing, as for a file directly under a root. The method returns true only when the move
   * completed.
   */
  private boolean moveFileToDeletedDirectory(final File selectedConfigFile) {
    final Path from = selectedConfigFile.toPath();

    // The absolute path is used so that a bare relative file name still yields a parent directory.
    final var workingCopiesDirectoryPath =
        Paths.get(selectedConfigFile.getAbsolutePath()).getParent();
    if (workingCopiesDirectoryPath == null) {
      throw new IllegalStateException("Working Copies Directory not found");
    }
    final var deletedDirectoryPath =
        workingCopiesDirectoryPath.resolveSibling(".deleted-configs");
    final Path to = deletedDirectoryPath.resolve(selectedConfigFile.getName());
    final var parent = workingCopiesDirectoryPath.getParent();
    if (parent == null) {
      throw new IllegalStateException(
          "Parent of working copies directory not found: " + workingCopiesDirectoryPath);
    }

    try {
      createDeletedDirectoryIfNecessary(parent);

      // Without copy options the move will not overwrite, so an existing file of the same name in
      // the target ends in FileAlreadyExistsException.
      Files.move(from, to);
      return true;
    } catch (final FileAlreadyExistsException fileAlreadyExistsException) {
      handleFileAlreadyExistsException(
          selectedConfigFile, parent, fileAlreadyExistsException);
    } catch (final IOException ioException) {
      handleIOException(selectedConfigFile, ioException);
    }

    return false;
  }

  @VisibleForTesting
  void handleFileAlreadyExistsException(
      final File selectedConfigFile,
      final Path instanceDirectory,
      final FileAlreadyExistsException exception) {

    final String message =
        "Could not delete configuration file \""
            + selectedConfigFile.getName()
            + "\" in the directory \""
            + selectedConfigFile.getParent()
            + "\". A file with the same name already exists in the directory \""
            + new File(instanceDirectory.toFile(), ".deleted-configs")
                .getAbsolutePath()
            + "\". Please remove the file manually if you want to delete this configuration.";

    LoadWorkingCopyDialog.LOG.warn(LogTypes.ADMIN_ACTION_SAT, message, exception);
    Notification.show(message, Notification.Type.ERROR_MESSAGE);
  }

  @VisibleForTesting
  void handleIOException(final File selectedConfigFile, final IOException exception) {
    final String message = "Could not delete configuration file \"" + selectedConfigFile + "\".";

    LoadWorkingCopyDialog.LOG.warn(LogTypes.ADMIN_ACTION_SAT, message, exception);
    Notification.show(message, Notification.Type.ERROR_MESSAGE);
  }

  /**
   * Does nothing if the directory already exists. A failed mkdirs becomes an IOException, which
   * moveFileToDeletedDirectory reports through handleIOException and answers with false.
   */
  private void createDeletedDirectoryIfNecessary(final Path instanceDirectory) throws IOException {
    final File deletedConfigDirectory =
        new File(instanceDirectory.toFile(), ".deleted-configs");
    if (!deletedConfigDirectory.exists() && !deletedConfigDirectory.mkdirs()) {
      throw new IOException("Could not create directory \"" + deletedConfigDirectory + "\".");
    }
  }
}
