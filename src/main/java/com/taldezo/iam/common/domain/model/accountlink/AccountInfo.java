/*
 * Wraps optional free-form account information as a string. Null, blank and literal "null" inputs
 * are all turned into an empty holder whose info is null.
 */
package com.taldezo.iam.common.domain.model.accountlink;

import lombok.Value;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@Value
@Accessors(fluent = true)
public class AccountInfo {
    String info;

    public static AccountInfo accountInfo(Object value) {
        if (value == null) {
            return emptyAccountInfo();
        }
        // Any object is turned into text first, so Integer 42 becomes "42", while the comparison
        // below ignores case, so "NULL" also gives the empty holder.
        String stringValue = String.valueOf(value);
        if (StringUtils.isBlank(stringValue) || Strings.CI.equals(stringValue, "null")) {
            return emptyAccountInfo();
        }
        return new AccountInfo(stringValue);
    }

    public static AccountInfo emptyAccountInfo() {
        return new AccountInfo(null);
    }
}
