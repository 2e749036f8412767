package com.taldezo.iam.flow.shared.domain.model.step.data;

import com.taldezo.iam.flow.shared.domain.model.item.ContextDataItemDefinitionBase;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

import java.util.List;
import java.util.Optional;

@Getter(onMethod_ = {@SuppressFBWarnings(justification = "generated code")})
@Builder
public class ContextDataItems {

  // @Singular makes the builder accept definitions one at a time; names are not checked for
  // uniqueness, so duplicates can be added.
  @Singular
  private List<ContextDataItemDefinitionBase<?>> definitions;

  /**
   * Checks if there is a context data item with the given name.
   *
   * @param contextDataItemName the name of the context data item
   * @return {@code true} if an item with this name exists
   */
  public boolean hasItemNamed(String contextDataItemName) {
    return findItemWithName(contextDataItemName).isPresent();
  }

  /**
   * Finds the context data item with the given name.
   *
   * @param contextDataItemName the name of the context data item
   * @return the first {@link ContextDataItemDefinitionBase} with this name or empty if not found
   */
  public Optional<ContextDataItemDefinitionBase<?>> findItemWithName(String contextDataItemName) {
    // Linear scan in insertion order, so with duplicate names the earliest definition wins.
    return definitions.stream()
        .filter(definition -> definition.getName().equals(contextDataItemName))
        .findFirst();
  }
}
