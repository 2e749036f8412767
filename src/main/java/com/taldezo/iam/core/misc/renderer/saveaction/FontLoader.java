/*
 * Builds the font source list for an Aspose FontSettings object. It resets the settings to their
 * defaults, keeps only the system font sources among them, and appends the configured folder if
 * one is given. It then installs the result, or fails when the list ends up empty.
 */
package com.taldezo.iam.core.misc.renderer.saveaction;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.aspose.words.FolderFontSource;
import com.aspose.words.FontSettings;
import com.aspose.words.FontSourceBase;
import com.aspose.words.SystemFontSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public final class FontLoader {
    private static final ELogger LOG = ELoggerFactory.getLogger(FontLoader.class);

    public static void loadFonts(final File fontsPath, final FontSettings fontSettings) throws InitializeException {
        final List<FontSourceBase> fontFolders = new ArrayList<>();

        // Resetting first stops repeated activations from piling up folder sources that were added
        // earlier.
        fontSettings.resetFontSources(); // Start again from the default font sources.

        // Keep only the system font sources.
        for (final FontSourceBase fb : fontSettings.getFontsSources()) {
            if (fb instanceof SystemFontSource) {
                fontFolders.add(fb);
            }
        }

        if (fontsPath != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Adding true type fonts folder: " + fontsPath.getAbsolutePath());
            }
            // The second argument turns off subfolder scanning, so fonts must lie directly in this
            // folder.
            fontFolders.add(new FolderFontSource(fontsPath.getAbsolutePath(), false));
        }

        LOG.debug("Initialized font folders: " + printFontPaths(fontFolders));
        // Empty only when the defaults contain no SystemFontSource and no folder was configured.
        if (fontFolders.isEmpty()) {
            LOG.error(LogTypes.CONFIGURATION_ERROR, "No font path defined.");
            throw new InitializeException("No TrueType font path defined.");
        }
        fontSettings.setFontsSources(fontFolders.toArray(FontSourceBase[]::new));
    }

    /**
     * Renders each source with a reflection-based toString and joins the results with ", " for the
     * debug log.
     */
    private static String printFontPaths(final List<FontSourceBase> fontPaths) {
        return fontPaths.stream()
                .map(ReflectionToStringBuilder::toString)
                .collect(Collectors.joining(", "));
    }
}
