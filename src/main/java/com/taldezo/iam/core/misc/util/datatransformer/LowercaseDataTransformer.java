/*
 * Lowercases the string values of chosen attributes in the given map, leaving non-string values as
 * they are.
 */
package com.taldezo.iam.core.misc.util.datatransformer;

import com.taldezo.iam.core.misc.util.locale.LocaleUtil;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * This plugin converts data values to lowercase.
 */
@Plugin(
    description = "Converts all string data to lowercase.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LowercaseDataTransformer implements DataTransformer
{
    @StringListProperty(
        description = "Selects the properties to apply the replacement to." +
                      "<br/>Use the asterisk character (\"*\") to replace all properties.",
        optional = false,
        exampleElements = {"loginname", "*"})
    private List<String> properties;

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> transform(Map<String, Object> original, Map<String, Object> contextDataContainer)
    {
        for(Map.Entry<String, Object> e : original.entrySet())
        {
            // Keys are selected by DataTransformer.shouldTransformAttribute against the configured
            // list; lowercasing uses the locale from LocaleUtil.getForUserStrings.
            if (e.getValue() instanceof String s && DataTransformer.shouldTransformAttribute(e.getKey(), properties))
            {
                // Replacing the value of an existing key is not a structural change, so the loop
                // over entrySet can keep going.
                original.put(e.getKey(), s.toLowerCase(LocaleUtil.getForUserStrings()));
            }
        }
        // The caller's map itself is modified and returned; no copy is made.
        return original;
    }
}
