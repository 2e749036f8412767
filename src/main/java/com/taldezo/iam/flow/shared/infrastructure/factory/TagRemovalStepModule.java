/*
 * Guice private module exposing what a tag-removal step needs. It reads the names of the
 * configured tags to remove from TagRemovalStepConfig. It takes the tags held by the current
 * InternalFlowSession.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.tag.FlowSessionTags;
import com.taldezo.iam.flow.shared.application.configuration.step.TagRemovalStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Creates beans for interface {@link com.taldezo.iam.flow.domain.model.step.remove.TagRemovalStep} and related services.
 *
 */
@ModuleForConfig(TagRemovalStepConfig.class)
public class TagRemovalStepModule extends PrivateModule {

  @Exposed
  @Provides
  Set<TagName> provideTagsToBeRemoved(TagRemovalStepConfig config) {
    // Collected into a set, so a tag listed twice is removed once. An empty config list yields an
    // empty set.
    return config.getTagsToBeRemoved().stream().map(TagConfig::name).collect(Collectors.toSet());
  }

  @Exposed
  @Provides
  FlowSessionTags provideFlowSessionTags(InternalFlowSession flowSession) {
    // The tags come from the injected flow session, so the step works on the session's own tag
    // collection.
    return flowSession.getFlowSessionTags();
  }

  @Override
  protected void configure() {
  }
}
