/*
 * Shows documentation text from a supplier as HTML in a label. update pulls the current text and
 * sets the label only when the trimmed text differs from what was last shown. A blank or null text
 * is replaced by a hint with an inline info icon.
 */
package com.taldezo.iam.plugin.configeditor.ui.panel;

import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * The content of the <i>Documentation</i> tab panel.
 */
final class DocsPanel implements PanelContainer {

    private final Panel panel = new Panel();
    private final Supplier<String> dataSource;

    /**
     * Text last set on the label, including the hint; starts as null so the first displayText call
     * always writes.
     */
    private String textToDisplay;
    private final Label textarea;


    public DocsPanel(Supplier<String> dataSource) {
        this.dataSource = dataSource;

        panel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        panel.addStyleName("minimal");

        VerticalLayout vl = new VerticalLayout();
        vl.setSpacing(false);
        textarea = new Label();
        textarea.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // HTML mode lets the documentation markup and the icon img tag render instead of showing
        // as plain text.
        textarea.setContentMode(ContentMode.HTML);
        // trimToEmpty turns null into an empty string, so the panel starts with the hint.
        displayText(null);
        vl.addComponent(textarea);
        panel.setContent(vl);
        panel.setId("docsPanel");
    }

    /**
     * Builds an img tag that points at the icon under the theme path, sized 16 by 16 pixels to sit
     * in the line of text.
     */
    private String infoIcon() {
        return "<img style=\"vertical-align: inherit;\" width=\"16\" height=\"16\" src=\"VAADIN/themes/medusa/"
                + GuiResources.ICON_INFO.getResourceId() + "\"/>";
    }

    @Override
    public void update() {
        displayText(this.dataSource.get());
    }

    private void displayText(String preFormattedText) {
        String newText = StringUtils.trimToEmpty(preFormattedText);
        // Skips setValue when the text is unchanged, which avoids redundant label updates.
        if (!newText.equals(textToDisplay)) {
            if (StringUtils.isEmpty(newText)) {
                newText = "Click on an info icon " + infoIcon()  + " to display its documentation.";
            }
            textToDisplay = newText;
            textarea.setValue(newText);
        }
    }

    @Override
    public Component getContent() {
        return panel;
    }
}
