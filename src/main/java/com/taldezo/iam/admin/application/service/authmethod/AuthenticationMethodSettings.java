/*
 * Settings: accepted additional-method keys and whether several next methods are allowed.
 */
package com.taldezo.iam.admin.application.service.authmethod;

import java.util.List;

public record AuthenticationMethodSettings(List<String> additionalAuthMethodProperties, boolean allowMultipleNextAuthMethods) {
}
