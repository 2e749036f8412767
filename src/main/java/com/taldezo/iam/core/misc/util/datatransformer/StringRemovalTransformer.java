/*
 * Removes selected attributes whose String value fully matches removalPattern, working on a copy
 * so the caller's map stays unchanged and the copy is returned. The context data map is not used.
 * Non-String values, including null, are never removed.
 */
package com.taldezo.iam.core.misc.util.datatransformer;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Removes the string attribute from the context data container in case " +
        "it matches the configured regular expression.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StringRemovalTransformer implements DataTransformer {
    private static final ELogger LOG = ELoggerFactory.getLogger(StringRemovalTransformer.class);

    @StringListProperty(
            description = "Selects the attribute to apply the replacement to.<br/>" +
                    "Use the asterisk character (\"*\") to replace all attributes.",
            optional = false,
            exampleElements = {"valid", "*"})
    private List<String> attributes;

    @RegexProperty(
            description = "In case an attribute's value matches this pattern, the attribute is removed from the context data container.",
            optional = true,
            defaultValue = ".*")
    private Pattern removalPattern;

    @Override
    public Map<String, Object> transform(Map<String, Object> original, Map<String, Object> contextDataContainer) {
        // The copy is what gets modified: removing from original while streaming its entries would
        // change the collection being traversed.
        final Map<String, Object> result = new HashMap<>(original);

        original.entrySet()
                .stream()
                .filter(e -> DataTransformer.shouldTransformAttribute(e.getKey(), attributes) && e.getValue() instanceof String)
                .filter(e -> removalPattern.matcher((String) e.getValue()).matches())
                .forEach(e -> result.remove(e.getKey()));

        return result;
    }
}
