/*
 * Wraps a font icon's HTML markup in an HTML-mode label inside a CSS layout sized to its content,
 * so the icon can be placed wherever a component is expected; setFontIcon swaps the markup in
 * place without rebuilding the layout.
 */
package com.taldezo.iam.plugin.configeditor.util;

import com.vaadin.server.FontIcon;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;

public final class FontIcons {
    private FontIcons() {}

    public static FontIconComponent fontIcon(FontIcon resource) {
        return new FontIconComponent(resource);
    }

    public static final class FontIconComponent extends CssLayout {
        private final Label iconHolder = new Label();

        private FontIconComponent(FontIcon icon) {
            iconHolder.setContentMode(ContentMode.HTML);
            iconHolder.setValue(icon.getHtml());
            setSizeUndefined();
            addComponent(this.iconHolder);
        }

        public void setFontIcon(FontIcon icon) {
            iconHolder.setValue(icon.getHtml());
        }
    }
}
