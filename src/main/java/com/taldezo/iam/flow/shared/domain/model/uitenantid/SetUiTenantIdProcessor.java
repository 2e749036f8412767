/*
 * Before a flow starts, asks the injected rules for a UI tenant ID in list order. The first value
 * any rule supplies is stored as an attribute on the user session. Rules that return empty are
 * skipped. If no rule gives a value, nothing is stored and the session is left unchanged.
 */
package com.taldezo.iam.flow.shared.domain.model.uitenantid;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorFailureResult;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.application.configuration.uitenantid.SetUiTenantIdProcessorConfig;
import com.taldezo.iam.flow.shared.domain.model.attributes.UiTenantIdAttribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

@LogicForConfig(SetUiTenantIdProcessorConfig.class)
public final class SetUiTenantIdProcessor implements FlowProcessor {
    private static final ELogger LOG = ELoggerFactory.getLogger(SetUiTenantIdProcessor.class);

    private final Provider<List<UiTenantIdRule>> rules;
    private final Provider<UserSession> userSession;

    @Inject
    public SetUiTenantIdProcessor(
        Provider<List<UiTenantIdRule>> rules,
        Provider<UserSession> userSession
    ) {
        this.rules = rules;
        this.userSession = userSession;
    }

    public Optional<FlowProcessorFailureResult> preFlowStarted() {
        // Optional::stream drops the empty results, and findFirst picks the earliest rule that has
        // a value.
        rules.get().stream()
            .map(UiTenantIdRule::getUiTenantId)
            .flatMap(Optional::stream)
            .findFirst()
            .map(UiTenantId::uiTenantId)
            .map(UiTenantId::new)
            .ifPresent(uiTenantIdValue -> {
                // The value is passed through LogUtil.logSafeQuote before it is written to the
                // log.
                LOG.info(String.format("Setting UI tenant ID to %s",
                    LogUtil.logSafeQuote(uiTenantIdValue.uiTenantId())));
                userSession.get().addUserSessionAttribute(UiTenantIdAttribute.uiTenantIdAttribute(uiTenantIdValue));
            });
        // Always empty, so this processor never reports a failure and never stops the flow from
        // starting.
        return Optional.empty();
    }
}
