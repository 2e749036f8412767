/*
 * Access-log valve that uses the file output inherited from AccessLogValve and the formatting
 * chosen by the given LogFormat.
 */
package com.taldezo.iam.application.webserver.infrastructure.valve;

import com.taldezo.iam.application.parameters.domain.model.LogFormat;

public class FileAccessLogValve extends FormattingAccessLogValve {

    public FileAccessLogValve(LogFormat formatterType) {
        super(formatterType);
    }
}
