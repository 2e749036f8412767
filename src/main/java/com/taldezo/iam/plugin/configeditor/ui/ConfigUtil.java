/*
 * Turns collections of configuration exceptions into HTML fragments: either a bulleted list of
 * full messages, or short messages separated by line breaks. Both use one helper that reads the
 * chosen message and optionally escapes it with escapeHtml4. The caller therefore decides whether
 * message text may carry markup.
 */
package com.taldezo.iam.plugin.configeditor.ui;

import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Renders validation errors as HTML for descriptions and tooltips.
 */
public final class ConfigUtil {

    private ConfigUtil() {
    }

    /**
     * @param escapeHtml whether the messages are HTML-escaped
     * @return the full messages (with plugin, properties, environment and context) as an HTML list
     */
    public static String renderExceptionList(Collection<? extends ConfigurationException> exceptions, boolean escapeHtml) {
        // An empty collection gives "<ul></ul>". Two exceptions with messages a and b give
        // "<ul><li>a</li><li>b</li></ul>".
        return exceptions.stream()
                .map(e -> "<li>" + text(ConfigurationException::getMessage, escapeHtml).apply(e) + "</li>")
                .collect(Collectors.joining("", "<ul>", "</ul>"));
    }

    /**
     * @param escapeHtml whether the messages are HTML-escaped
     * @return the short messages (plugin and description), one a line
     */
    public static String renderExceptionListAsSimpleMessage(Collection<? extends ConfigurationException> exceptions,
                                                            boolean escapeHtml) {
        // The messages are joined without a trailing break, and an empty collection gives an empty
        // string.
        return exceptions.stream()
                .map(text(ConfigurationException::getShortMessage, escapeHtml))
                .collect(Collectors.joining("<br/>"));
    }

    private static Function<ConfigurationException, String> text(Function<ConfigurationException, String> message,
                                                                 boolean escapeHtml) {
        // Only the message text is escaped; the tags added around it stay as markup.
        return e -> escapeHtml ? StringEscapeUtils.escapeHtml4(message.apply(e)) : message.apply(e);
    }
}
