/*
 * Adds the tags configured for a step's success to a successful StepResult. Failed results, and
 * successes with no configured tags, come back as the same instance. Otherwise the tags are built
 * through TagFactory, logged, and put on a new result made from the original's builder.
 */
package com.taldezo.iam.flow.domain.model.tag;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagFactory;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.base.Joiner;

import jakarta.inject.Inject;

import java.util.Set;

public class SuccessTagsHelper {

  private final SigningLogger signingLogger;
  private final TagFactory tagFactory;

  @Inject
  public SuccessTagsHelper(SigningLogger signingLogger, TagFactory tagFactory) {
    this.signingLogger = signingLogger;
    this.tagFactory = tagFactory;
  }

  public StepResult addOnSuccessTags(StepResult result, FlowStepConfig config) {
    return result.isSuccess() ? addOnSuccessTagsFromConfig(result, config) : result;
  }

  private StepResult addOnSuccessTagsFromConfig(StepResult result, FlowStepConfig config) {
    final Set<Tag> tagsToAdd = tagFactory.initTags(config.getTagsOnSuccess());
    // Returning early skips both the log line and the rebuild when the config yields no tags.
    if (tagsToAdd.isEmpty()) {
      return result;
    }
    signingLogger.log("Adding tags to successful step result: " + Joiner.on(", ").join(tagsToAdd));
    return result.toBuilder().addObtainedTags(tagsToAdd).build();
  }
}
