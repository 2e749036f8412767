package com.taldezo.iam.plugin.configeditor.field;

import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.DragAndDropWrapper;

/**
 * Drag and drop wrapper that exposes the description of the wrapped component
 * as its own description.
 */
public class TransparentDnDWrapper extends DragAndDropWrapper {

    public TransparentDnDWrapper(Component root) {
        super(root);
    }

    @Override
    public String getDescription() {
        // Returns the wrapped component's description so its tooltip still shows. Roots that are
        // not AbstractComponents give null.
        Component root = this.getCompositionRoot();
        if (root instanceof AbstractComponent ac) {
            return ac.getDescription();
        }
        return null;
    }
}
