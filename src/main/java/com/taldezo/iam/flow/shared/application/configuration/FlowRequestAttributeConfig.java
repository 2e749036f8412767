package com.taldezo.iam.flow.shared.application.configuration;

import java.util.List;

/**
 * Implemented by flow configs that accept extra request attributes, each validated by its own
 * spec.
 */
public interface FlowRequestAttributeConfig {

  /**
   * The additional request attributes.
   *
   * @return the list of additional attributes.
   */
  List<HttpParameterSpec> getAdditionalAttributes();
}
