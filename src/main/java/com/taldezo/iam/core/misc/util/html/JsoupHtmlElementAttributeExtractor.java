/*
 * Implements the extractor as a configurable plugin. The HTML is parsed with Jsoup, the CSS-style
 * selector picks elements, and the named attribute of the single match is returned. Both settings
 * are plain fields, filled through the Lombok builder, the all-arguments constructor, or the
 * no-arguments constructor plus the plugin framework. They must be set before extract is called.
 */
package com.taldezo.iam.core.misc.util.html;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

@Plugin(
        displayName = "Jsoup HTML Element Attribute Extractor",
        description = "Selects an HTML element out of a HTML page using a CSS style syntax and extracts an attribute of the selected element.")
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
public class JsoupHtmlElementAttributeExtractor implements HtmlContentExtractor {

    private static final ELogger LOG = ELoggerFactory.getLogger(JsoupHtmlElementAttributeExtractor.class);

    @StringProperty(description = "Jsoup CSS style selector according to which the HTML element should be selected."
            + "<p>A description of the selector syntax can be found in the <a href=\"https://jsoup.org/apidocs/org/jsoup/select/Selector.html\">Jsoup online documentation</a>.</p>", optional = false,
            exampleValues = "input[name=FORM_TOKEN]")
    String jsoupCssContentSelector;

    @StringProperty(description = "The name of the attribute that is extracted from the selected HTML element.", optional = true, defaultValue = "value", exampleValues = "value")
    String attributeName;


    @Override
    public Optional<String> extract(String html) {
        // Jsoup parses malformed markup leniently, so a bad page usually shows up here only as a
        // selection count other than one.
        Document doc = Jsoup.parse(html);
        Elements selectedElements = doc.select(jsoupCssContentSelector);
        // Exactly one match is required. Zero matches, or several (for example two inputs with the
        // same name), both give an empty result rather than picking one.
        if (selectedElements.size() != 1) {
            LOG.info("Cannot extract element attribute since the given selector \"" + jsoupCssContentSelector + "\" matches " + selectedElements.size()
                    + " HTML elements. The selector is only allowed to match one HTML element");
            return Optional.empty();
        }
        // With exactly one element in the list, hasAttr and attr act on that element alone. An
        // attribute that is present but has an empty value still passes and yields an empty
        // string.
        if (!selectedElements.hasAttr(attributeName)) {
            LOG.info("Cannot extract element attribute since the selected element has no attribute with name \"" + attributeName + "\"");
            return Optional.empty();
        }
        LOG.debug("Extracted value from element \"" + jsoupCssContentSelector + "\": " + selectedElements.attr(attributeName));
        return Optional.of(selectedElements.attr(attributeName));
    }

}
