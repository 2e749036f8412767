/*
 * Holds an optional mTAN number item and an optional label item, built with Lombok, and answers
 * whether either one is bound to a given field name.
 */
package com.taldezo.iam.flow.shared.domain.model.item.mtan;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.util.Optional;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
public class MtanNumberItems {

  private final Optional<MtanNumberItemDefinition> numberItem;
  private final Optional<MtanLabelItemDefinition> labelItem;

  /**
   * False when no number item is present; otherwise compares the item's field name to key with
   * equals.
   */
  public boolean hasNumberForKey(String key) {
    return numberItem.filter(item -> item.getFieldName().equals(key)).isPresent();
  }

  public boolean hasLabelForKey(String key) {
    return labelItem.filter(item -> item.getFieldName().equals(key)).isPresent();
  }
}
