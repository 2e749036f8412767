/*
 * Replaces a ticket element's value by looking it up in a configured list of key-value pairs,
 * acting as the transformValue hook of TransformedTicketElement. The list is scanned in order, and
 * the first pair whose key equals the input supplies the result. When no key matches, the
 * NoMatchBehavior constant decides whether the input is kept or an empty string is returned.
 */
package com.taldezo.iam.core.misc.util.ticket.service;

import com.taldezo.iam.core.misc.util.KeyValuePair;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(description = "This Ticket Element allows transforming the values in a ticket with a map that can be specified.")
@NoArgsConstructor
public class MappedTicketElement extends TransformedTicketElement {
    /**
     * Kept as a list, not a map, so duplicate keys are allowed and order matters: with the pairs
     * a→x then a→y, input a yields x.
     */
    @PluginListProperty(optional = true, displayName = "Value transformation map",
            description = "Defines a key-value list with transformation rules for ticket element values. <p>For every ticket element value, a look-up into the map is performed. The value of the first matching entry replaces the original ticket element value. If no matching entry is found, the resulting ticket element value is determined by the configured 'No Match Behavior' which returns the original value by default.</p>")
    private List<KeyValuePair> transformationMap;

    @EnumProperty(optional = true, defaultValue = "ORIGINAL_VALUE", description = "Defines which value is to be returned if no entry in the transformation map matches the input.")
    private NoMatchBehavior noMatchBehavior;

    @Builder
    protected MappedTicketElement(String ticketKey,
                                  String valueRef,
                                  boolean mandatory,
                                  List<KeyValuePair> transformationMap,
                                  NoMatchBehavior noMatchBehavior) {
        super(ticketKey, valueRef, mandatory);
        this.transformationMap = transformationMap;
        this.noMatchBehavior = noMatchBehavior;
    }

    @Override
    protected String transformValue(@Nullable String input) {
        // A null input yields an empty string before any lookup, whatever the no-match behavior
        // is.
        if (input == null) {
            return "";
        }
        for (KeyValuePair keyValuePair: transformationMap) {
            // The comparison is exact and case-sensitive through String.equals, with the input as
            // the receiver.
            if (input.equals(keyValuePair.getKey())) {
                return keyValuePair.getValue();
            }
        }
        // No key matched: with EMPTY_STRING, input b becomes an empty string; with ORIGINAL_VALUE
        // it stays b.
        return noMatchBehavior.resolve(input);
    }

    /**
     * Each constant supplies its own resolve body, so adding a behavior means adding a constant
     * that implements resolve.
     */
    public enum NoMatchBehavior {
        ORIGINAL_VALUE {
            @Override
            public String resolve(String input) {
                return input;
            }
        },
        EMPTY_STRING {
            @Override
            public String resolve(String input) {
                return "";
            }
        };

        public abstract String resolve(String input);
    }
}
