/*
 * Declares extraction of one value from an HTML document, or empty.
 */
package com.taldezo.iam.core.misc.util.html;

import java.util.Optional;

public interface HtmlContentExtractor {

    Optional<String> extract(String htmlDocument);

}
