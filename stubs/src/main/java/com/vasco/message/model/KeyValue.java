// Stand-in for the unserved library com.vasco (secure messaging SDK): only the members that this project calls.
package com.vasco.message.model;

/**
 * One line of a transaction message: a label and its value.
 */
public class KeyValue {

    private final FormattedText key;
    private final FormattedText value;

    public KeyValue(FormattedText key, FormattedText value) {
        this.key = key;
        this.value = value;
    }

    public FormattedText getKey() {
        return key;
    }

    public FormattedText getValue() {
        return value;
    }
}
