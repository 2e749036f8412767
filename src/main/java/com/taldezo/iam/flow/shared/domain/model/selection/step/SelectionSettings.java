/*
 * Flags for whether a lone option is picked automatically and whether an empty choice routes to
 * the fallback subflow.
 */
package com.taldezo.iam.flow.shared.domain.model.selection.step;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class SelectionSettings {

    boolean autoSelectOnlyOption;
    boolean hasFallbackFlow;
}
