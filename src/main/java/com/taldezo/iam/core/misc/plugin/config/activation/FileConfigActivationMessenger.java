package com.taldezo.iam.core.misc.plugin.config.activation;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Supplies methods to write the activation state to a file.
 */
public class FileConfigActivationMessenger implements ConfigActivationMessenger {

    private static final String FEEDBACK_FILE_PREFIX = "MedusaConfigActivationState.";
    private static final String TEMP_FILE_PREFIX = "tmp.";

    private static final ELogger LOG = ELoggerFactory.getLogger(FileConfigActivationMessenger.class);

    /**
     * Shared by all instances in this JVM. The temp file name depends only on the application id,
     * so two instances for the same application would otherwise write the same temp file at the
     * same time.
     */
    private static final Lock LOCK = new ReentrantLock();

    private final Optional<Path> activationFile;
    private final AppId applicationId;

    /**
     * Initialises the new instance for the provided application.
     *
     * @param activationDir the activation directory to use (feedback messages are only written if a value is present)
     * @param applicationId the identifier for owner application
     * @throws IllegalStateException if the path is not a directory or the directory is not writable
     * @throws NullPointerException  if the {@code applicationId} is {@code null}
     */
    public FileConfigActivationMessenger(Optional<Path> activationDir, AppId applicationId) {
        checkActivationDir(activationDir);
        Preconditions.checkNotNull(applicationId, "applicationId null");

        this.applicationId = applicationId;
        // The file name is the prefix followed by the application id. readActivationStates and
        // deleteActivationStates find these files by that prefix alone.
        this.activationFile = activationDir.map(dir -> dir.resolve(FEEDBACK_FILE_PREFIX + applicationId));
    }

    @Override
    public void activationStarted() {
        writeToFile(new ActivationState(applicationId, ActivationStateName.IN_PROGRESS, null));
    }

    @Override
    public void activationFailed(String message) {
        writeToFile(new ActivationState(applicationId, ActivationStateName.FAILED, message));
    }

    @Override
    public void activationSuccessful() {
        writeToFile(new ActivationState(applicationId, ActivationStateName.SUCCESS, null));
    }

    @SuppressFBWarnings("CWO_CLOSED_WITHOUT_OPENED")
    private void writeToFile(ActivationState activationState) {
        LOG.info(activationState);

        // Without an activation directory the state is only logged and no file is written.
        if (activationFile.isPresent()) {
            try {
                LOCK.lock();
                // The temp file sits next to the feedback file. Its "tmp." prefix keeps it from
                // matching the feedback-file pattern used by the readers.
                Path tempFile = activationFile.get().resolveSibling(TEMP_FILE_PREFIX + applicationId);
                try (OutputStream out = Files.newOutputStream(tempFile)) {
                    activationState.writeActivationState(out);
                }
                // The stream is closed first, so the temp file is complete before it takes the
                // feedback file's name.
                com.taldezo.iam.base.misc.io.Files.replaceFile(tempFile, activationFile.get());
            } catch (IOException e) {
                throw new FailureException(e);
            } finally {
                LOCK.unlock();
            }
        }
    }

    /**
     * Reads the activation states stored in the files in the specified directory.
     *
     * @param activationDir the directory to read the states from
     * @return the list of activation states read from the files
     * @throws FailureException if the activation feedback files in the directory cannot be listed
     */
    public static List<ActivationState> readActivationStates(Path activationDir) {
        try {
            // A file that cannot be read is logged and skipped. Only a failure to list the
            // directory throws.
            return getActivationFeedbackFiles(activationDir).stream()
                    .map(FileConfigActivationMessenger::readActivationState)
                    .flatMap(Optional::stream)
                    .toList();
        } catch (IOException e) {
            throw new FailureException(e);
        }
    }

    private static Optional<ActivationState> readActivationState(Path activationFile) {
        try {
            // A file listed earlier may already be gone, for example if it was deleted in between.
            // It yields no state instead of an error.
            if (!Files.exists(activationFile)) {
                return Optional.empty();
            }
            return Optional.of(ActivationState.decodeActivationState(activationFile));
        } catch (IOException e) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "Error reading activation feedback file: " + activationFile,
                    e);
            return Optional.empty();
        }
    }

    /**
     * Deletes all old activation feedback files, returning every valid {@link ActivationState} object we could read.
     *
     * @param activationDir the directory to delete the activation state files in; it MUST NOT be {@code null}
     * @return the list of deleted activation states read from the files
     * @throws FailureException if the activation feedback files cannot be listed or a file cannot be deleted
     */
    public static Collection<ActivationState> deleteActivationStates(Path activationDir) {
        Collection<ActivationState> deletedStates = new ArrayList<>();

        try {
            for (Path activationFile : getActivationFeedbackFiles(activationDir)) {
                // The file is read before it is deleted, so its state can still be returned. If
                // Files.delete fails, files already deleted stay deleted and no states are
                // returned.
                readActivationState(activationFile).ifPresent(deletedStates::add);
                Files.delete(activationFile);
            }
            return deletedStates;
        } catch (IOException e) {
            throw new FailureException(e);
        }
    }

    private static Collection<Path> getActivationFeedbackFiles(Path activationDir) throws IOException {
        try (DirectoryStream<Path> feedbackFiles = Files.newDirectoryStream(activationDir,
                FEEDBACK_FILE_PREFIX + "*")) {
            // The entries are collected eagerly because the DirectoryStream is closed when this
            // try block ends.
            return StreamSupport.stream(feedbackFiles.spliterator(), false).collect(Collectors.toList());
        }
    }

    private static void checkActivationDir(Optional<Path> activationDir) {
        // An empty value is allowed and disables writing, so there is nothing to check.
        if (activationDir.isEmpty()) {
            return;
        }
        Preconditions.checkState(Files.isDirectory(activationDir.get()),
                "file at activation directory path is not a directory: " + activationDir);
        Preconditions.checkState(Files.isWritable(activationDir.get()),
                "activation directory is not writable: " + activationDir);
    }
}
