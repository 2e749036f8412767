/*
 * Two flags deciding whether a user's Remember-Me tokens are deleted on a password change or on
 * locking.
 */
package com.taldezo.iam.common.domain.service.rememberme;

public record RememberMeTokenServiceSettings(boolean removeRememberMeTokensOnPasswordChanges,
                                             boolean removeRememberMeTokensOnUserLocked) {
}
