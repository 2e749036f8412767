/*
 * Pairs a regex with a UI resource set file name; isUriMatch requires the pattern to match the
 * whole URI string.
 */
package com.taldezo.iam.login.domain.model.uiresource;

import java.net.URI;
import java.util.regex.Pattern;

public record RequestUrlPatternUiResourcSetRule(
        Pattern requestUrlPattern, String uiResourceSetFileName) {

    public boolean isUriMatch(URI requestUri) {
        return requestUrlPattern.matcher(requestUri.toString()).matches();
    }

}
