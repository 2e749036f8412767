/*
 * Terminates WAF sessions by passing all ids in one call to terminateGSIDs, then writes a signing
 * log entry that lists them. Because of this order, the log entry is written only if the
 * termination call returns without throwing.
 */
package com.taldezo.iam.login.domain.model.existingsessionbehavior;

import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Terminates the WAF sessions through the {@link AirlockControlCookieService} and records
 * the termination in the signing log.
 */
@RequiredArgsConstructor(onConstructor_ = @Inject)
public class WafSessionTerminatorImpl implements WafSessionTerminator {

    private final AirlockControlCookieService airlockControlCookieService;

    private final SigningLogger signingLogger;

    @Override
    public void terminateSessions(List<String> wafSessionIds) {
        airlockControlCookieService.terminateGSIDs(wafSessionIds);
        // Wrapping the list in an Object array makes it a single format argument, so %s prints the
        // whole list.
        signingLogger.log("Terminating WAF sessions %s.", new Object[] { wafSessionIds });
    }

}
