/*
 * Renders a matrix card to bytes and stores them as a file whose name is built from a prefix, the
 * card-set id, the card id and a suffix. writeMatrixCard runs three steps in order. First it can
 * delete earlier files of the same card set from the output directory. Then it renders through the
 * configured TokenListRenderer, using a parameter map built from the user's context data. Last it
 * writes to a working-directory file and moves that file into the output directory when the two
 * paths differ. The nested settings class owns directories and naming, so the deletion matcher and
 * the writer derive names the same way.
 */
package com.taldezo.iam.admin.domain.model.token.matrixcard.generator;

import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCard;
import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCards;
import com.taldezo.iam.admin.domain.model.token.matrixcard.persistence.MatrixCardPersistenceConverter;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.domain.model.user.CorrespondenceLanguage;
import com.taldezo.iam.core.misc.persistency.TokenUserStructure;
import com.taldezo.iam.core.misc.renderer.TokenListRenderer;
import com.taldezo.iam.core.misc.renderer.TokenRendererException;
import com.taldezo.iam.core.misc.renderer.util.TokenOrderInfoUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Responsible for writing matrix cards to the final rendered file.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
public class MatrixCardWriterImpl implements MatrixCardWriter {

    /**
     * Static log used for configuration and deletion warnings, while the injected SigningLogger
     * records each deletion.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(MatrixCardWriterImpl.class);
    MatrixCardWriterSettings settings;
    Provider<MatrixCardPersistenceConverter> converter;
    Provider<CorrespondenceLanguage> correspondenceLanguage;
    private SigningLogger logger;

    /**
     * Serves both injection and the Lombok builder. The providers are kept rather than resolved,
     * so the converter and language are fetched through get() on every render.
     */
    @Inject
    @Builder
    public MatrixCardWriterImpl(MatrixCardWriterSettings settings, Provider<MatrixCardPersistenceConverter> converter,
            Provider<CorrespondenceLanguage> correspondenceLanguage, SigningLogger logger) {
        this.settings = settings;
        this.converter = converter;
        this.correspondenceLanguage = correspondenceLanguage;
        this.logger = logger;
    }

    @Override
    public void writeMatrixCard(MatrixCardCreator.MatrixCardCreation creation, MatrixCards cards) {
        // Cleanup runs before the new file exists, so the prefix matcher cannot remove the card
        // that is about to be written.
        cleanupOldMatrixCards(cards);
        // Rendering happens even without an output directory. writeToFile then only logs a warning
        // and drops the bytes.
        byte[] renderedBytes = renderMatrixCard(creation, cards);
        writeToFile(renderedBytes, creation.getMatrixCard(), cards);
    }

    private void cleanupOldMatrixCards(MatrixCards cards) {
        // Nothing is deleted when the feature is off or no output directory is set. This check
        // also keeps the orElseThrow in oldFiles from firing.
        if (!settings.isDeleteOldTokenLists() || settings.getOutputDirectory().isEmpty()) {
            return;
        }
        oldFiles(cards).forEach(file -> deleteOldFile(file, cards));
    }

    private List<Path> oldFiles(MatrixCards cards) {
        Path outputDirectory = settings.getOutputDirectory().map(File::toPath).orElseThrow(NoSuchElementException::new);
        // Depth 1 limits the search to the directory's direct entries. The stream from Files.find
        // holds an open directory handle, hence the try-with-resources, and any IOException
        // becomes a FailureException.
        try (Stream<Path> files = Files.find(outputDirectory, 1, oldFilesMatcher(cards))) {
            return files.collect(Collectors.toList());
        } catch (IOException e) {
            throw new FailureException(e);
        }
    }

    private BiPredicate<Path, BasicFileAttributes> oldFilesMatcher(MatrixCards cards) {
        return (path, attributes) -> {
            String fileName = path.toFile().getName();
            // Matches names that start with the configured prefix, card-set id and dash and end
            // with the suffix. For example, prefix "tl", id "u1" and suffix "pdf" match
            // "tl-u1-c7.pdf".
            return fileName.startsWith(settings.getPrefix(cards))
                    && fileName.endsWith(settings.getSuffix());
        };
    }

    private void deleteOldFile(Path file, MatrixCards cards) {
        logger.log("Deleting old rendered token list at %s because generated new one for user '%s'",
                file.toFile().getAbsolutePath(), cards.getId());
        // A failed delete only logs a warning, so writing the new card still proceeds.
        if (!file.toFile().delete()) {
            LOG.warn(LogTypes.ADMIN_ACTION_SAT, "Could not delete file at " + file.toFile().getAbsolutePath());
        }
    }

    private void writeToFile(byte[] renderedBytes, MatrixCard matrixCard, MatrixCards cards) {
        // An empty render produces no file at all.
        if (renderedBytes.length == 0) {
            return;
        }
        if (settings.getOutputDirectory().isEmpty()) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "There is data available to write a matrix "
                    + "letter into a file, but no directory where the file could be written to is configured.");
            return;
        }
        try {
            File tmpFile = settings.tempFile(matrixCard, cards);
            // Rejects an existing file at the temp path instead of overwriting it.
            ViolationException.checkFalse(
                    tmpFile.exists(), "Error write to file that already exists at: " + tmpFile.getAbsolutePath());
            Files.write(tmpFile.toPath(), renderedBytes);

            File targetFile = settings.targetFile(matrixCard, cards);
            // Without a working directory both paths point into the output directory and are
            // equal, so the write is already final and no move is needed.
            if (!tmpFile.equals(targetFile)) {
                ViolationException.checkFalse(targetFile.exists(),
                        "Error write to file that already exists at: " + targetFile.getAbsolutePath());
                try {
                    // The move makes a card appear in the output directory only after it has been
                    // written completely.
                    com.taldezo.iam.base.misc.io.Files.replaceFile(tmpFile, targetFile);
                } catch (IOException e) {
                    // Only the cause's message is kept in the new exception; the IOException
                    // itself is not attached.
                    throw new ViolationException(String.format("Could not rename %s to %s. Cause: %s",
                            tmpFile.getAbsolutePath(), targetFile.getAbsolutePath(), e.getMessage()));
                }
            }
        } catch (IOException e) {
            throw new ViolationException("Could not write matrix card", e);
        }
    }

    private byte[] renderMatrixCard(MatrixCardCreator.MatrixCardCreation creation, MatrixCards cards) {
        // Converts the card set into the structure that the renderer, the order info and the
        // language lookup all read from.
        TokenUserStructure token = converter.get().toTokenUserStructure(cards);
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            Map<String, Object> parameters = toParameterMap(creation, token);
            // Order info must be added before rendering because the renderer receives this same
            // map.
            TokenOrderInfoUtils.addOrderInfo(parameters, token.getListOrderedUser(), token.getListOrderedDate());
            try {
                // The renderer streams into the in-memory buffer, and its bytes are returned only
                // after rendering finishes without error.
                settings.getRenderer()
                        .renderTokenList(creation.getPlainToken(), token, getCorrespondenceLanguage(token), parameters,
                                bos);
            } catch (TokenRendererException e) {
                throw new FailureException(e);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new FailureException(e);
        }
    }

    private Map<String, Object> toParameterMap(MatrixCardCreator.MatrixCardCreation creation, TokenUserStructure token) {
        MatrixCard matrixCard = creation.getMatrixCard();
        // Works on a copy so the added keys do not alter the token's own context container.
        // Same-named context keys are overwritten by the puts below.
        Map<String, Object> map = new HashMap<>(token.getContextDataContainer());
        map.put("ListId", matrixCard.getId().asString());
        Optional<Date> validUntil = matrixCard.getValidUntil();
        // Both expiration keys are set only when the card has an end of validity. Templates get
        // the raw Date and the formatted string.
        if (validUntil.isPresent()) {
            map.put("ExpirationDateObject", validUntil.get());
            map.put("ExpirationDate", formatDate(validUntil.get()));
        }
        // DateString holds the day of rendering in the same day.month.year form.
        map.put("DateString", formatDate(new Date()));
        return map;
    }

    private String formatDate(Date date) {
        // Produces two-digit day and month with a four-digit year, separated by dots, in the JVM's
        // default time zone.
        return FastDateFormat.getInstance("dd.MM.yyyy").format(date);
    }

    /**
     * @param token the token
     * @return the language code as determined by {@link #correspondenceLanguage}
     */
    private String getCorrespondenceLanguage(TokenUserStructure token) {
        // The language is chosen from the user's context data, the same data that seeds the
        // parameter map.
        return correspondenceLanguage.get().determineLanguage(token.getContextDataContainer());
    }

    /**
     * Settings for {@link MatrixCardWriterImpl}.
     */
    @Getter
    @AllArgsConstructor
    @Builder(toBuilder = true)
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    public static final class MatrixCardWriterSettings {

        /**
         * Renderer for creating token lists.
         */
        TokenListRenderer renderer;

        /**
         * Delete old rendered user token lists
         */
        boolean deleteOldTokenLists;

        /**
         * First the card will be written to the working directory and then once finished it will be moved to the
         * output directory.
         */
        Optional<File> workingDirectory;

        /**
         * The output directory to write generated token lists to.
         */
        Optional<File> outputDirectory;

        /**
         * The (optional) file name prefix to prepend to each file name.
         */
        String fileNamePrefix;

        /**
         * The file name suffix (extension).
         */
        String fileNameSuffix;

        /**
         * Supplies the defaults that builder() starts from through toBuilder, so directories left
         * unset become empty Optionals rather than null.
         */
        private MatrixCardWriterSettings() {
            renderer = null;
            deleteOldTokenLists = false;
            workingDirectory = Optional.empty();
            outputDirectory = Optional.empty();
            fileNamePrefix = null;
            fileNameSuffix = null;
        }

        public static MatrixCardWriterSettingsBuilder builder() {
            return new MatrixCardWriterSettings().toBuilder();
        }

        /**
         * Returns the file (named considering the {@link #fileNamePrefix}, {@link #fileNameSuffix}) in the working
         * directory, or the output directory if none is set, for the given matrix card.
         *
         * @param matrixCard the matrix card
         * @param cards      the matrix cards the matrix card belongs to
         * @return the temporary file for the given matrix card
         */
        public File tempFile(MatrixCard matrixCard, MatrixCards cards) {
            // Uses the working directory when one is set, otherwise the output directory (see
            // targetDir).
            return new File(targetDir(), fileName(matrixCard, cards));
        }

        public File targetFile(MatrixCard matrixCard, MatrixCards cards) {
            // Calls get() on the Optional, so an empty output directory throws here. writeToFile
            // checks for that before calling.
            return new File(outputDirectory.get(), fileName(matrixCard, cards));
        }


        private String getPrefix() {
            // A blank prefix adds nothing, so names then begin directly with the card-set id.
            return ((StringUtils.isBlank(fileNamePrefix)) ? "" : fileNamePrefix + "-");
        }

        public String getPrefix(MatrixCards cards) {
            // With prefix "tl" and card-set id "u1" this gives "tl-u1-", which is the start the
            // cleanup matcher looks for.
            return getPrefix() + cards.getId().asString() + "-";
        }

        public String getSuffix() {
            // Both "pdf" and ".pdf" become ".pdf", and a blank suffix becomes an empty string.
            return ((StringUtils.isBlank(fileNameSuffix)) ? "" : Strings.CS.prependIfMissing(fileNameSuffix, "."));
        }

        private String fileName(MatrixCard matrixCard, MatrixCards cards) {
            // With prefix "tl", card-set id "u1", card id "c7" and suffix "pdf", the name is
            // "tl-u1-c7.pdf".
            return getPrefix(cards) + matrixCard.getId().asString() + getSuffix();
        }

        private File targetDir() {
            // Falls back to the output directory and throws NoSuchElementException if neither
            // directory is set.
            return workingDirectory.orElseGet(outputDirectory::get);
        }
    }
}
