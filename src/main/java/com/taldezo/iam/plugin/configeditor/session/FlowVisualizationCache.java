/*
 * Holds the flow visualization state of an editor session, one entry per model id, and lets
 * callers read it or set its orientation. The ConcurrentHashMap lets several threads of the
 * session read and update states.
 */
package com.taldezo.iam.plugin.configeditor.session;

import com.taldezo.iam.plugin.configeditor.ui.flowviz.FlowVisualizationState;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the state of each flow visualization (by model id) for the editor session.
 */
public final class FlowVisualizationCache {

    private final Map<String, FlowVisualizationState> states = new ConcurrentHashMap<>();

    public Optional<FlowVisualizationState> get(String modelId) {
        return Optional.ofNullable(states.get(modelId));
    }

    public void setOrientation(String modelId, FlowVisualizationState.FlowOrientation orientation) {
        // compute makes create-or-update atomic per model id. A state is created only on the first
        // call, and later calls change it in place.
        states.compute(modelId, (id, state) -> {
            if (state == null) {
                return new FlowVisualizationState(orientation);
            }
            state.setOrientation(orientation);
            return state;
        });
    }
}
