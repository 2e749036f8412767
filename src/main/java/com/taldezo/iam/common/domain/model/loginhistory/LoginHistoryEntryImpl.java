/*
 * Immutable Lombok value carrying one login's timestamp and request attributes, exposed through
 * the LoginHistoryEntry interface.
 */
package com.taldezo.iam.common.domain.model.loginhistory;

import com.taldezo.iam.common.api.domain.model.loginhistory.LoginHistoryEntry;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;

import java.util.Date;

import lombok.Value;

/**
 * One login: when it happened and the attributes of the request it came with.
 */
@Value
public class LoginHistoryEntryImpl implements LoginHistoryEntry {

    Date loginTimestamp;
    RequestAttributes requestAttributes;
}
