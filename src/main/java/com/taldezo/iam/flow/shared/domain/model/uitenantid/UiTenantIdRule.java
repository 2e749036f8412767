/*
 * A configured rule that may supply a UI tenant ID; an empty result means the rule has none.
 */
package com.taldezo.iam.flow.shared.domain.model.uitenantid;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.application.configuration.uitenantid.UiTenantIdRuleConfig;

import java.util.Optional;

@LogicForConfig(UiTenantIdRuleConfig.class)
public interface UiTenantIdRule {
    Optional<UiTenantId> getUiTenantId();
}
