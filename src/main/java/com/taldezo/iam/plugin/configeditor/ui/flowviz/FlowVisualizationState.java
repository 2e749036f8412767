package com.taldezo.iam.plugin.configeditor.ui.flowviz;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The stateful model of the flow visualization. This model only contains internal
 * components states such as the visualization orientation.
 */
@Data
@AllArgsConstructor
public final class FlowVisualizationState {
    public enum FlowOrientation {
        HORIZONTAL,
        VERTICAL
    }

    private FlowOrientation orientation;
}
