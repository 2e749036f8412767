/*
 * Declares the two settings every editable item definition exposes: whether a value is required,
 * and an optional input purpose. It also holds two HTML text blocks that describe the input
 * purpose setting.
 */
package com.taldezo.iam.flow.shared.api.application.configuration.item;

import java.util.Optional;

public interface EditableItemDefinitionConfig {
    /**
     * HTML description explaining that the input purpose is rendered as the autocomplete
     * attribute, which lets browsers prefill fields that share a purpose.
     */
    String INPUT_PURPOSE_DESCRIPTION = """
            <p>The input purpose allows labeling data items using standardized values
            (see <a href="https://www.w3.org/TR/WCAG22/#input-purposes" target="_blank">https://www.w3.org/TR/WCAG22/#input-purposes</a>).</p>
            <p>It is rendered using the HTML attribute "autocomplete".
            Browsers can use this to automatically fill input fields with data that was previously entered in other fields with the same purpose.</p>""";

    /**
     * Extra HTML paragraphs for data items, kept separate from INPUT_PURPOSE_DESCRIPTION.
     */
    String INPUT_PURPOSE_DATA_ITEM_ADDENDUM = """
            <p>Note that the input purpose provided here will be used in the default Loginapp UI components and is available to
            custom single-page applications via the REST endpoints <code>*/info/retrieve</code>.</p>
            <p>If the Loginapp UI is used with <em>configuration-based</em> 'Customized Step UIs', the input purpose has to be defined on the UI elements
            ('Input UI Element', 'Drop-Down UI Element', 'Date UI Element').</p>""";

        boolean isRequired();

        /**
         * Empty means no input purpose is set for the item.
         */
        Optional<String> getInputPurpose();
}
