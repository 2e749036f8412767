package com.taldezo.iam.admin.domain.model.logs;

import lombok.Builder;

import java.nio.charset.Charset;

/**
 * A log file the log viewer may show.
 */
@Builder
public record LogFileInfo(
        /** The name translation key, by which the file is asked for */
        String key,
        /** The encoding of the file */
        Charset charset,
        /** The absolute path of the current file; rotated files carry a numeric suffix */
        String filePath
) {
}
