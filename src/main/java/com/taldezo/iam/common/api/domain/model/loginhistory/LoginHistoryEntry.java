/*
 * One past login: the request attributes recorded and the login time as a java.util.Date.
 */
package com.taldezo.iam.common.api.domain.model.loginhistory;

import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;

import java.util.Date;

public interface LoginHistoryEntry {

    RequestAttributes getRequestAttributes();

    Date getLoginTimestamp();

}
