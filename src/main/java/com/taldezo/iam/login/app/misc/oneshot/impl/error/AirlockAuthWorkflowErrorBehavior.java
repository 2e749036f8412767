package com.taldezo.iam.login.app.misc.oneshot.impl.error;

import com.taldezo.iam.core.misc.util.airlock.AirlockControlCookie;
import com.taldezo.iam.login.app.misc.oneshot.ErrorBehavior;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Sets the AL cookie in the response to indicate how to further continue with the Authentication
 * Workflow.
 */
public class AirlockAuthWorkflowErrorBehavior implements ErrorBehavior {

    private final AirlockAuthWorkflowAction action;
    private final String alCookieName;

    /**
     * Each constant writes its own workflow instruction into the cookie. A new constant must
     * implement addTo, or the enum will not compile.
     */
    public enum AirlockAuthWorkflowAction {
        CONTINUE {
            @Override
            public void addTo(AirlockControlCookie cookie) {
                cookie.authFlowContinue();
            }
        },
        FINAL_RESPONSE {
            @Override
            public void addTo(AirlockControlCookie cookie) {
                cookie.authFlowFinalResponse();
            }
        },;
        public abstract void addTo(AirlockControlCookie cookie);
    }

    public AirlockAuthWorkflowErrorBehavior(
            AirlockAuthWorkflowAction action,
            String alCookieName
    ) {
        // Null arguments are rejected here with a NullPointerException, so execute never meets a
        // null action or cookie name.
        this.action = Preconditions.checkNotNull(action);
        this.alCookieName = Preconditions.checkNotNull(alCookieName);
    }

    /**
     * Adds a new AL cookie to the response that indicates how to further continue with the Authentication
     * Workflow.
     *
     * @param response servlet response
     */
    @Override
    public void execute(final HttpServletResponse response) {
        // A fresh cookie is built on every call, so no state from an earlier response is carried
        // over.
        AirlockControlCookie cookie = new AirlockControlCookie();
        action.addTo(cookie);
        // addCookie adds another Set-Cookie header to the response. It does not replace cookies
        // already set there.
        response.addCookie(cookie.getControlCookie(alCookieName));
    }

}
