/*
 * Validates request IDs on construction and generates new ones; generated IDs pass through the
 * same constructor checks.
 */
package com.taldezo.iam.common.domain.model.request;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.service.session.IdentityStringGenerator;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Unique identifier for the request.
 */
public record RequestId(String id) {

    /**
     * Two to 256 printable ASCII characters with no space, so "ab" matches while "a" and "a b" do
     * not.
     */
    private static final Pattern ALLOWED_ID = Pattern.compile("[\\x21-\\x7E]{2,256}");

    public RequestId {
        // Runs before the pattern check so a null or blank ID fails with this message.
        ViolationException.checkTrue(StringUtils.isNotBlank(id), "RequestId must not be blank");
        ViolationException.checkTrue(ALLOWED_ID.matcher(id).matches(),
                "Invalid RequestId: " + LogUtil.logSafeString(id));
    }

    public static boolean isValidRequestId(String id) {
        return ALLOWED_ID.matcher(id).matches();
    }

    public static RequestId generateRequestId() {
        return new RequestId(IdentityStringGenerator.generateIdentityString());
    }

}
