/*
 * Lombok value class whose constructor rejects a null Optional, so an empty Optional is the only
 * way to express no target.
 */
package com.taldezo.iam.flow.ui.infrastructure.settings;

import lombok.NonNull;
import lombok.Value;

import java.util.Optional;

/**
 * Where the UI redirects to after a failed flow; without target URI the UI restarts the flow.
 */
@Value
public class FlowFailureRedirectSettings implements UiSettings {

    @NonNull
    Optional<String> targetUri;
}
