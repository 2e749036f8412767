/*
 * Looks up the value that findSingleValueForName returns for a key and wraps it in a Result,
 * turning absence into NOT_FOUND; the duration, instant and tag mappers build on it.
 */
package com.taldezo.iam.flow.shared.application.service.recovery.tag;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.core.misc.util.ticket.Ticket;

public final class StringConverter {

    public enum StringConverterError {
        NOT_FOUND
    }

    public static Result<String, StringConverterError> fromTicket(String key, Ticket ticket) {
        return ticket.findSingleValueForName(key)
                .<Result<String, StringConverterError>>map(Result::result)
                .orElseGet(() -> Result.failure(StringConverterError.NOT_FOUND));
    }

    private StringConverter() {
        throw new AssertionError();
    }
}
