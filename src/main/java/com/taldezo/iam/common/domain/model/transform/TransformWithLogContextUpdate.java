package com.taldezo.iam.common.domain.model.transform;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.elog.api.ELoggerFactory;

/**
 * Transform a username and update log context.
 * <p>
 * Update the log-context with the "PROVIDED_UID" key, but only if the value is not set. Call the real transformation
 * afterwards.
 */
public final class TransformWithLogContextUpdate {

    /**
     * Static helper only; this throws even when the class is instantiated through reflection.
     */
    private TransformWithLogContextUpdate() {
        throw new AssertionError();
    }

    public static UserId transformAndUpdateLogContext(
            UsernameTransformation transformer,
            ProvidedUsername providedUsername) {

        // Records the name as provided, before transformation. A value that is already set is
        // kept, so the first name in a log context wins.
        if (ELoggerFactory.getLogContext().getAsString("PROVIDED_UID").isEmpty()) {
            ELoggerFactory.getLogContext().put("PROVIDED_UID", LogUtil.logSafeString(providedUsername));
        }
        // The log context is updated before the transformer runs, so its log entries already carry
        // the key.
        return transformer.transform(providedUsername);
    }
}
