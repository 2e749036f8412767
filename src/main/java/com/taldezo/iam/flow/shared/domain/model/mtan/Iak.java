/*
 * Immutable holder for one string value with a generated getter.
 */
package com.taldezo.iam.flow.shared.domain.model.mtan;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class Iak {

  private final String value;
}
