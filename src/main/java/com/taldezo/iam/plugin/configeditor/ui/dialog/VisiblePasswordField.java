/*
 * Composite input that holds one secret in two fields, a masked password field and a plain text
 * field, and keeps only one of them in the layout at a time, starting with the masked one.
 * hideInput and showInput copy the text into the other field before swapping, so the value
 * survives the toggle. getPassword and focus act on whichever field is currently attached, telling
 * them apart by whether the masked field has a parent.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.google.common.collect.Lists;
import com.vaadin.ui.CssLayout;
import com.vaadin.v7.ui.AbstractTextField;
import com.vaadin.v7.ui.PasswordField;
import com.vaadin.v7.ui.TextField;

import java.util.List;

public class VisiblePasswordField extends CssLayout {

    private final PasswordField secret;
    private final TextField cleartext;

    public VisiblePasswordField() {
        secret = new PasswordField();
        cleartext = new TextField();
        addStyleName("visible-password-field");
        addComponent(secret);
    }

    public VisiblePasswordField(String caption) {
        this();
        secret.setCaption(caption);
        cleartext.setCaption(caption);
    }

    public void hideInput() {
        secret.setValue(cleartext.getValue());
        replaceComponent(cleartext, secret);
    }

    public void showInput() {
        cleartext.setValue(secret.getValue());
        replaceComponent(secret, cleartext);
    }

    public String getPassword() {
        return (secret.getParent() != null) ? secret.getValue() : cleartext.getValue();
    }

    /**
     * Returns both fields in a new list, whether or not they are attached.
     */
    public List<AbstractTextField> fields() {
        return Lists.newArrayList(secret, cleartext);
    }

    /**
     * Writes both fields, so the value is right whichever one is shown next.
     */
    public void setValue(String value) {
        secret.setValue(value);
        cleartext.setValue(value);
    }

    public void focus() {
        if (secret.getParent() != null) {
            secret.focus();
        } else {
            cleartext.focus();
        }
    }

    public void clear() {
        cleartext.clear();
        secret.clear();
    }
}
