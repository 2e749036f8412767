/*
 * Turns a newline-separated item list into trimmed, non-empty entries, computed on the first
 * request and cached.
 */
package com.taldezo.iam.common.application.configuration.userprofile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class EnumerationConfiguration
{
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("[\r\n]+");

    private final String itemList;

    private List<String> itemsAsList;

    public List<String> getItemsAsList()
    {
        if (this.itemsAsList == null)
        {
            // Example: "a\r\n\r\n b \n" splits into "a" and " b ", because each run of CR/LF is
            // one separator, and trim gives "a" and "b".
            String[] values = NEWLINE_PATTERN.split(this.itemList);
            List<String> items = new ArrayList<>(values.length);
            for (String item : values)
            {
                String val = item.trim();
                if (!val.isEmpty())
                {
                    items.add(val);
                }
            }
            this.itemsAsList = items;
        }
        // Each call returns a new unmodifiable copy, so callers cannot change the cache.
        return List.copyOf(this.itemsAsList);
    }
}
