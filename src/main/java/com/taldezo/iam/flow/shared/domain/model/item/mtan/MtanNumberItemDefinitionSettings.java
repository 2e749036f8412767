/*
 * Immutable value holder for the settings of an mTAN number item, built through the Lombok builder
 * and read through generated getters; the all-args constructor is package-private, so code outside
 * this package must use the builder.
 */
package com.taldezo.iam.flow.shared.domain.model.item.mtan;

import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.core.domain.model.phone.CountryCallingCode;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.util.List;
import java.util.Optional;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
public final class MtanNumberItemDefinitionSettings {

  private final String key;
  private final boolean required;
  private final CountryCallingCode defaultCountryCode;
  private final int maxInputLength;
  /**
   * The validators are meant to run on the normalized String form of the input.
   */
  private final List<Validator<String>> validatorsOnNormalized;
  private final int visibleDigits;
  private final Optional<String> inputPurpose;
}
