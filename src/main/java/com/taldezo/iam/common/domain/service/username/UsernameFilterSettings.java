/*
 * Holds the compiled regular expression that usernames are matched against.
 */
package com.taldezo.iam.common.domain.service.username;

import java.util.regex.Pattern;

public record UsernameFilterSettings(Pattern pattern) {
}
