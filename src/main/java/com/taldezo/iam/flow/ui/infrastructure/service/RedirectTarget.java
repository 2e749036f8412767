/*
 * Contract for targets outside a flow: a target string plus how the UI reaches it.
 */
package com.taldezo.iam.flow.ui.infrastructure.service;

/**
 * Logic of a {@code RedirectTargetConfig} or {@code UriConfig}: a target outside of a flow, for
 * example after a logout.
 */
public interface RedirectTarget {

    /**
     * @return how the UI reaches the target; a plain redirect unless overridden
     */
    default OnLogout.OnLogoutType getType() {
        // LoginPageTarget keeps this default.
        return OnLogout.OnLogoutType.REDIRECT;
    }

    String getTarget();
}
