/*
 * Fulfilled when the flow's current tags contain the tag named in TagConditionConfig.
 * CurrentFlowTags is fetched through a Provider on every isFulfilled call, so one instance
 * reflects the tags present at evaluation time.
 */
package com.taldezo.iam.flow.domain.model.selection.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.api.domain.model.tag.CurrentFlowTags;
import com.taldezo.iam.flow.application.configuration.selection.condition.TagConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(TagConditionConfig.class)
public class TagFlowCondition implements FlowCondition {

    private final Provider<CurrentFlowTags> currentTags;
    private final TagConditionConfig config;

    @Inject
    public TagFlowCondition(Provider<CurrentFlowTags> currentTags, TagConditionConfig config) {
        this.currentTags = currentTags;
        this.config = config;
    }

    @Override
    public boolean isFulfilled() {
        return currentTags.get().checkTagPresent(config.tagName());
    }

    @Override
    public String displayName() {
        // Quotes the same configured tag name that isFulfilled checks.
        return "Has Tag " + LogUtil.quote(config.tagName());
    }

}
