/*
 * Holds the settings of an age-check predicate as a configurable plugin. Lombok generates getters,
 * a builder, an empty constructor and an all-fields constructor, so the object can be built in
 * code or filled field by field. Implementing the member-less SsiPredicateConfig lets it be
 * handled through the same type as the generic predicate. All four properties are declared
 * non-optional.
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

/**
 * An age check predicate.
 * <p>
 * The predicate specifies an attribute that contains a date in the format YYYYMMDD, which is compared to the
 * configured age threshold (in years) using the selected predicate type.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
  displayName = "SSI Age Check Predicate",
  description = "A predicate for performing an age check. The specified age in years is compared to the threshold " +
    "value (also in years) using the selected relation.<br>\n" +
    "Example: To check if someone is over 18, set the attribute name to e.g. <q>birthdate_dateint</q>\n" +
    " (where the attribute contains a date in the format YYYYMMDD), the predicate type to <q>GREATER_EQ</q> and the age threshold to 18."
)
public final class AgePredicateConfig implements SsiPredicateConfig {
  /**
   * Names the credential attribute whose date value is checked; the examples show it need not be a
   * birth date.
   */
  @StringProperty(displayName = "Attribute name", exampleValues = {"birthDate", "bestBeforeDate", "employmentStartDate"},
    description = "The attribute checked by the predicate.", optional = false
  )
  private String name;
  @EnumProperty(displayName = "Predicate type", description = "The type of the predicate.", optional = false)
  private PredicateType type;
  /**
   * Boxed Integer, so it stays null until set through the builder or configuration; the value is
   * in years, not a date.
   */
  @IntegerProperty(description = "An age expressed in years.", exampleValues = {18, 21, 65}, optional = false)
  private Integer ageThreshold;
  /**
   * Key under which the outcome of this predicate is looked up, not a key for the attribute
   * itself.
   */
  @StringProperty(description = "The key which can be used for obtaining information on the verified predicate from the SSI Verification Data Provider.", exampleValues = "over18", optional = false)
  private String providerKey;
}
