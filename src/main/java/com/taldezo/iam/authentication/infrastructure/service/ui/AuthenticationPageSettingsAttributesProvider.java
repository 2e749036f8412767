/*
 * Marker type that lets authentication-specific page settings providers be injected as their own
 * group.
 */
package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.flow.ui.infrastructure.service.ui.PageSettingsAttributesProvider;

public interface AuthenticationPageSettingsAttributesProvider extends PageSettingsAttributesProvider {
}
