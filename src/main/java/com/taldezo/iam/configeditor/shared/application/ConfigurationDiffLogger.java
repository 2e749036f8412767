/*
 * Writes one info log entry showing a line diff of two UTF-8 text files side by side, with old
 * lines on the left padded to a common width, then a separator, then the new lines. logDifferences
 * reads both files whole, computes a difflib Patch and measures the widest left and right columns,
 * counting line-number prefixes. It then writes a header and a dotted line, and for each delta
 * appends its rows followed by another dotted line. The static helpers all append to one shared
 * StringBuilder, so the order of their calls fixes the layout.
 */
package com.taldezo.iam.configeditor.shared.application;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import difflib.Chunk;
import difflib.Delta;
import difflib.DiffUtils;
import difflib.Patch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public final class ConfigurationDiffLogger {

    private static final String NEW_CONFIGURATION = "New configuration:";
    private static final String OLD_CONFIGURATION = "Old configuration:";
    private static final String SEPARATOR = "   .   ";
    private static final String SEPARATOR_FOR_SEPARATING_LINE = ".......";
    private static final ELogger LOG = ELoggerFactory.getLogger(ConfigurationDiffLogger.class);

    private final ELogger logger;

    public ConfigurationDiffLogger() {
        this.logger = LOG;
    }

    @VisibleForTesting
    ConfigurationDiffLogger(ELogger logger) {
        this.logger = logger;
    }

    /**
     * Logs the differences between the two specified files: The first file is regarded as the old configuration and the second file as the
     * new configuration. Hint: Obviously only differences between two text files can be displayed.
     * 
     * @param oldConfiguration text file representing the old configuration
     * @param newConfiguration text file representing the new configuration
     * @throws IOException if the files cannot be read
     */
    public void logDifferences(File oldConfiguration, File newConfiguration) throws IOException {
        StringBuilder logMessage = new StringBuilder(
            "The configuration file " + oldConfiguration.getAbsolutePath()
                + " is going to be updated, the following changes exist between the active and new configuration:" + System.lineSeparator());
        // Both files are loaded fully into memory. If either read fails, the IOException
        // propagates before anything is logged.
        Patch<String> patch = DiffUtils.diff(FileUtils.readLines(oldConfiguration, StandardCharsets.UTF_8),
            FileUtils.readLines(newConfiguration, StandardCharsets.UTF_8));
        // Both widths are computed before anything is appended, because the header, every row and
        // every dotted line depend on them.
        int maxPaddingOldConfig = determineMaxPaddingOfOldConfig(patch);
        int maxPaddingNewConfig = determineMaxPaddingOfNewConfig(patch);
        appendTitle(logMessage, maxPaddingOldConfig);
        appendSeparatingLine(logMessage, maxPaddingOldConfig, maxPaddingNewConfig);
        logAllDifferences(logMessage, patch, maxPaddingOldConfig, maxPaddingNewConfig);
        logger.info(logMessage);
    }

    private static void logAllDifferences(StringBuilder logMessage, Patch<String> patch, int maxPaddingOldConfig, int maxPaddingNewConfig) {
        for (Delta<String> delta : patch.getDeltas()) {
            Chunk<String> oldConfigChunk = delta.getOriginal();
            Chunk<String> newConfigChunk = delta.getRevised();
            handleConcreteConfigDifference(logMessage, maxPaddingOldConfig, oldConfigChunk, newConfigChunk);
            // Each hunk is closed by a dotted line. When the files are identical, the message
            // holds only the header and the first dotted line.
            appendSeparatingLine(logMessage, maxPaddingOldConfig, maxPaddingNewConfig);
        }
    }

    private static void handleConcreteConfigDifference(StringBuilder logMessage, int maxPaddingOldConfig, Chunk<String> oldConfigChunk,
        Chunk<String> newConfigChunk) {
        int lineNumberPaddingOldConfig = getRequiredLineNumberPadding(oldConfigChunk);
        int lineNumberPaddingNewConfig = getRequiredLineNumberPadding(newConfigChunk);
        // Positions are zero-based indexes and are incremented before use, so the printed numbers
        // start at 1. For example, a chunk at position 4 with two lines prints 5 and 6.
        int lineNumberInOldConfig = oldConfigChunk.getPosition();
        int lineNumberInNewConfig = newConfigChunk.getPosition();
        Iterator<String> oldConfigIterator = oldConfigChunk.getLines().iterator();
        Iterator<String> newConfigIterator = newConfigChunk.getLines().iterator();

        // Lines are paired while both chunks have lines left, and the remainder of the longer
        // chunk is printed on its own rows. For example, three old lines against one new line give
        // one paired row and then two rows with only a left column.
        while (oldConfigIterator.hasNext() && newConfigIterator.hasNext()) {
            lineNumberInOldConfig++;
            lineNumberInNewConfig++;
            String oldLine = getPaddedLineNumber(lineNumberPaddingOldConfig, lineNumberInOldConfig) + oldConfigIterator.next();
            String newLine = getPaddedLineNumber(lineNumberPaddingNewConfig, lineNumberInNewConfig) + newConfigIterator.next();
            appendDifferenceLine(logMessage, maxPaddingOldConfig, oldLine, newLine);
        }
        if (oldConfigIterator.hasNext()) {
            while (oldConfigIterator.hasNext()) {
                lineNumberInOldConfig++;
                String oldLine = getPaddedLineNumber(lineNumberPaddingOldConfig, lineNumberInOldConfig) + oldConfigIterator.next();
                // An empty string is passed for the missing side, so the row shows only the left
                // column.
                appendDifferenceLine(logMessage, maxPaddingOldConfig, oldLine, "");
            }
        }
        if (newConfigIterator.hasNext()) {
            while (newConfigIterator.hasNext()) {
                lineNumberInNewConfig++;
                String newLine = getPaddedLineNumber(lineNumberPaddingNewConfig, lineNumberInNewConfig) + newConfigIterator.next();
                // The empty left string is still right-padded to the full old-column width, so the
                // new text stays aligned under its header.
                appendDifferenceLine(logMessage, maxPaddingOldConfig, "", newLine);
            }
        }
    }

    private static String getPaddedLineNumber(int lineNumberPadding, int lineNumber) {
        // With a padding of 3 and line number 7, this gives "  7: ".
        return String.format("%" + lineNumberPadding + "d", lineNumber) + ": ";
    }

    private static int getRequiredLineNumberPadding(Chunk<String> chunk) {
        // The last printed number equals position plus line count, because numbering is one-based.
        // For example, position 98 with 3 lines gives 101, so the width is 3.
        int highestLineNumber = chunk.getPosition() + chunk.getLines().size();
        return Integer.toString(highestLineNumber).length();
    }

    private static void appendDifferenceLine(StringBuilder logMessage, int maxPaddingOldConfig, String oldLine, String newLine) {
        logMessage.append(System.lineSeparator());
        // rightPad never shortens a string, so a row longer than the computed width would push its
        // separator to the right.
        logMessage.append(StringUtils.rightPad(oldLine, maxPaddingOldConfig));
        logMessage.append(SEPARATOR);
        logMessage.append(newLine);
    }

    private static int determineMaxPaddingOfOldConfig(Patch<String> patch) {
        // The width starts at the header's length so that the title row also fits.
        int maxPadding = OLD_CONFIGURATION.length();
        for (Delta<String> delta : patch.getDeltas()) {
            maxPadding = updateMaxPaddingIfNecessary(maxPadding, delta.getOriginal());
        }
        return maxPadding;
    }

    private static int determineMaxPaddingOfNewConfig(Patch<String> patch) {
        // The right-hand width is used only to size the dotted lines, because new lines are
        // appended without padding.
        int maxPadding = NEW_CONFIGURATION.length();
        for (Delta<String> delta : patch.getDeltas()) {
            maxPadding = updateMaxPaddingIfNecessary(maxPadding, delta.getRevised());
        }
        return maxPadding;
    }

    private static int updateMaxPaddingIfNecessary(int maxPadding, Chunk<String> chunk) {
        List<String> lines = chunk.getLines();
        int position = chunk.getPosition();
        for (String line : lines) {
            // the line is prefixed with the number of the line followed by a colon and a space -> + 2
            int length = line.length() + Integer.toString(position).length() + 2;
            if (length > maxPadding) {
                maxPadding = length;
            }
            position++;
        }
        return maxPadding;
    }

    private static void appendTitle(StringBuilder logMessage, int maxPadding) {
        logMessage.append(StringUtils.rightPad(OLD_CONFIGURATION, maxPadding));
        logMessage.append(SEPARATOR);
        logMessage.append(NEW_CONFIGURATION);
    }

    private static void appendSeparatingLine(StringBuilder logMessage, int maxPaddingOldConfig, int maxPaddingNewConfig) {
        logMessage.append(System.lineSeparator());
        logMessage.append(StringUtils.rightPad("", maxPaddingOldConfig, '.'));
        // The seven dots match the seven characters of SEPARATOR, so each dotted line spans the
        // full row width.
        logMessage.append(SEPARATOR_FOR_SEPARATING_LINE);
        logMessage.append(StringUtils.rightPad("", maxPaddingNewConfig, '.'));
    }

}
