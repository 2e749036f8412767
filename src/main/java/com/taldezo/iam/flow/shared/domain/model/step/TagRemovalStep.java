/*
 * Removes the configured tag names from the flow session's tags and writes to the signing log
 * which tags actually went away and which remain. The step succeeds in every case, even when none
 * of the configured names were present.
 */
package com.taldezo.iam.flow.shared.domain.model.step;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.domain.model.tag.FlowSessionTags;
import com.taldezo.iam.flow.shared.application.configuration.step.TagRemovalStepConfig;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.collect.Sets;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Set;

@LogicForConfig(TagRemovalStepConfig.class)
public final class TagRemovalStep implements FlowStep {

    private final SigningLogger signingLogger;
    private final Provider<Set<TagName>> tagsToRemove;
    private final Provider<FlowSessionTags> flowSessionTags;

    @Inject
    public TagRemovalStep(Provider<Set<TagName>> tagsToRemove, Provider<FlowSessionTags> flowSessionTags, SigningLogger signingLogger) {
        this.tagsToRemove = tagsToRemove;
        this.flowSessionTags = flowSessionTags;
        this.signingLogger = signingLogger;
    }

    @Override
    public StepResult initialize() {
        FlowSessionTags flowTags = flowSessionTags.get();
        // Tag names are read before and after removal so that the log lists only the tags really
        // removed, not every configured name.
        Set<TagName> tagsBeforeRemoval = flowTags.getAllTagNames();
        flowTags.removeTags(tagsToRemove.get());
        Set<TagName> tagsAfterRemoval = flowTags.getAllTagNames();

        // For example, session tags {a, b, c} with configured {b, x} give removed {b} and
        // remaining {a, c}.
        Sets.SetView<TagName> removedTags = Sets.difference(tagsBeforeRemoval, tagsAfterRemoval);

        signingLogger.log(String.format("Removed the following tags from the session: %s. Current tags in session: %s.",
                removedTags, tagsAfterRemoval));
        // Success is returned even when nothing was removed.
        return stepResultFactory().success().build();
    }

    @Override
    public String getDescription() {
        return "Tag Removal Step";
    }
}
