/*
 * Passes each warning that Aspose.Words raises while handling a document to the injected logger.
 * It logs at warn level under the plugin-info log type.
 */
package com.taldezo.iam.core.misc.renderer.saveaction;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.aspose.words.IWarningCallback;
import com.aspose.words.WarningInfo;

import lombok.RequiredArgsConstructor;

/**
 * Simple warning feedback from the Aspose jar.
 */
@RequiredArgsConstructor
final class AsposeWarningCallback implements IWarningCallback {
    private final ELogger logger;

    @Override
    public void warning(WarningInfo info) {
        // Only logs, so the warning does not stop the save in progress.
        logger.warn(LogTypes.PLUGIN_INFO, "Warning from file generator: " + info.getDescription() + ", type "
                + info.getWarningType() + ", source " + info.getSource());
    }
}
