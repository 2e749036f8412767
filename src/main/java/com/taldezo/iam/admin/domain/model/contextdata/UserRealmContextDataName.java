package com.taldezo.iam.admin.domain.model.contextdata;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** The name of an user context data containing the realm name. */
@RequiredArgsConstructor
@Getter
public final class UserRealmContextDataName {
    /**
     * Holds only the entry name; no check on the name is made here.
     */
    private final String contextDataName;
}
