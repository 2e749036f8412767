/*
 * Validates request attributes and stores the accepted ones in the current login flow. Each
 * collaborator is resolved through its provider at call time. validate only reports the
 * extractor's verdict. consume keeps just the attributes the extractor accepts and, if any remain,
 * merges them into the flow session's attributes as additional password check attributes.
 */
package com.taldezo.iam.login.application.service.attribute;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.domain.service.FlowRequestAttributeExtractor;
import com.taldezo.iam.login.domain.model.attribute.AdditionalPasswordCheckAttributes;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;

public final class RequestAttributeService {

  private final Provider<FlowRequestAttributeExtractor> extractor;
  private final Provider<FlowSession> flowSession;
  private final Provider<FlowProvider> flowProvider;

  @Inject
  public RequestAttributeService(
      Provider<FlowRequestAttributeExtractor> extractor,
      Provider<FlowSession> flowSession,
      Provider<FlowProvider> flowProvider) {
    this.extractor = extractor;
    this.flowSession = flowSession;
    this.flowProvider = flowProvider;
  }

  public ValidationResult validate(Map<String, String> attributes) {
    return extractor.get().validateAttributes(attributes);
  }

  public void consume(Map<String, String> attributes) {
    var values = extractor.get().extractValidAttributes(attributes);
    if (!values.isEmpty()) {
      // This runs before the session lookup so the merge lands in a current flow, which is started
      // here if none exists. An empty extraction skips both steps.
      flowProvider.get().getCurrentOrStartNew();
      flowSession
          .get()
          .flowAttributes()
          .putOrMergeAttribute(
              AdditionalPasswordCheckAttributes.additionalPasswordCheckAttributes(values));
    }
  }
}
