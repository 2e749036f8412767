/*
 * Applies several error behaviors to one response, in the order they were given to the
 * constructor, for example a status code together with headers.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl.error;

import com.taldezo.iam.login.app.misc.oneshot.ErrorBehavior;
import com.google.common.collect.ImmutableList;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Chains multiple *ErrorBehavior
 * Can be used to e.g. combine {@link HTTPStatusCodeErrorBehavior} with {@link HTTPHeaderErrorBehavior}.
 */
public class CompositeErrorBehavior implements ErrorBehavior {

    private final ImmutableList<ErrorBehavior> behaviors;

    public CompositeErrorBehavior(ErrorBehavior... behaviors) {
        // ImmutableList.copyOf throws on a null element, so a null behavior fails here at
        // construction rather than later in execute.
        this.behaviors = ImmutableList.copyOf(behaviors);
    }

    @Override
    public void execute(HttpServletResponse response) {
        // Nothing is caught, so an exception from one behavior skips the ones after it.
        for (ErrorBehavior behavior : behaviors) {
            behavior.execute(response);
        }
    }

}
