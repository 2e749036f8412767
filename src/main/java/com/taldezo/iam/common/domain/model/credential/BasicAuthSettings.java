/*
 * Holds the charset used to decode HTTP Basic credentials from the header.
 */
package com.taldezo.iam.common.domain.model.credential;

import java.nio.charset.Charset;

public record BasicAuthSettings(Charset charset) {
}
