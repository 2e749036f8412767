/*
 * Holds the settings of a predicate that compares an integer-valued credential attribute with a
 * fixed threshold. It has the same Lombok-generated getters, builder and constructors as the age
 * predicate and implements the same SsiPredicateConfig marker type.
 */
package com.taldezo.iam.ssi.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.ssi.domain.model.step.PredicateType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Plugin(
  displayName = "Generic SSI Proof Predicate",
  description = "A predicate for checking integer-valued attributes of a verifiable credential.<br>" +
    "The threshold value is compared to the value of the attribute using the specified relation."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class GenericPredicateConfig implements SsiPredicateConfig {
  @StringProperty(displayName = "Attribute name", exampleValues = {"birthDate", "tenureYears", "subscriptionLevel"},
    description = "The attribute checked by the predicate.", optional = false
  )
  private String name;
  @EnumProperty(displayName = "Predicate type", description = "The type of the predicate.", optional = false)
  private PredicateType type;
  /**
   * Compared with the attribute value itself, unlike the age threshold, which is in years; boxed,
   * so it is null until configured.
   */
  @IntegerProperty(description = "The threshold value.", exampleValues = {20030223, 21, 65}, optional = false)
  private Integer thresholdValue;
  /**
   * Key under which the outcome of this predicate is looked up; it is required, like the other
   * three properties.
   */
  @StringProperty(description = "The key which can be used for obtaining information on the verified predicate from the SSI Verification Data Provider.", exampleValues = "over18", optional = false)
  private String providerKey;
}
