/*
 * Shows a configuration's author, date and editable comment in a panel, and packs them into a
 * ConfigHistoryItem. The author and date are rendered as HTML labels, with "-" shown when a value
 * is null. The comment area can be made read-only; setConfigComment still writes a value into it,
 * then restores the previous read-only state. clear() resets all three values.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.plugin.framework.misc.config.ConfigHistoryItem;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class ConfigMetaDataPanel extends Panel
{

    private String author;
    private Date configDate;

    // Fields
    private TextArea configCommentField;
    private Label authorLabel;
    private Label configDateLabel;

    public ConfigMetaDataPanel (final boolean readOnly, final String author, final Date configDate)
    {
	// The one-argument constructor runs first, so the labels exist before the non-null checks and
	// setters run.
	this(readOnly);
	Objects.requireNonNull(author, "Author null");
	Objects.requireNonNull(configDate, "Config date null");
	setAuthor(author);
	setConfigDate(configDate);
    }

    public ConfigMetaDataPanel (final boolean readOnly)
    {
	super();
	setCaption("Configuration Comment");

	final VerticalLayout contentToAdd = new VerticalLayout();
	contentToAdd.setSpacing(false);
	authorLabel = new Label();
	authorLabel.setContentMode(ContentMode.HTML);
	// Shows "-" until an author is supplied.
	setAuthor(null);
	contentToAdd.addComponent(authorLabel);
	configDateLabel = new Label();
	configDateLabel.setContentMode(ContentMode.HTML);
	setConfigDate(null);
	contentToAdd.addComponent(configDateLabel);
	contentToAdd.addComponent(new Label("Comment:"));

	configCommentField = new TextArea();
	configCommentField.setWordWrap(true);
	configCommentField.setRows(8);
	configCommentField.setWidth(100, Sizeable.Unit.PERCENTAGE);
	configCommentField.setValue("");
	configCommentField.setReadOnly(readOnly);
	contentToAdd.addComponent(configCommentField);

	setContent(contentToAdd);
    }

    public void focusOnCommentField ()
    {
	configCommentField.focus();
	configCommentField.selectAll();
    }

    public String getConfigComment ()
    {
	Object o = configCommentField.getValue();
	// A null field value is reported as an empty string.
	return o == null ? "" : o.toString();
    }

    public ConfigMetaDataPanel setConfigComment (final Optional<String> configComment)
    {
	// Read-only is lifted around setValue so the value is written even when the panel is
	// read-only, then the previous state is put back.
	boolean readOnlyState = configCommentField.isReadOnly();
	configCommentField.setReadOnly(false);
	configCommentField.setValue(configComment.orElse(""));
	configCommentField.setReadOnly(readOnlyState);
	return this;
    }

    public void setConfigCommentFieldReadOnly (final boolean value)
    {
	configCommentField.setReadOnly(value);
    }

    public ConfigHistoryItem getHistoryItem ()
    {
	// Author and date may be null here after clear() or when the one-argument constructor was
	// used.
	return new ConfigHistoryItem(author, configDate, getConfigComment());
    }

    /**
     * Final because the constructor calls it; a subclass override would run before the subclass is
     * initialised.
     */
    public final ConfigMetaDataPanel setConfigDate (final Date configDateArg)
    {
	configDate = configDateArg;
	configDateLabel
		.setValue("<div>Date and Time: <b>" +
			(configDate == null ?
				"-" : FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(configDate)) +
			"</b></div>");
	configDateLabel.setId("dateAndTime");
	return this;
    }

    public final ConfigMetaDataPanel setAuthor (final String authorArg)
    {
	author = authorArg;
	// The author is escaped because the label renders HTML; the formatted date holds only digits
	// and separators, so it is inserted unescaped.
	authorLabel.setValue("<div>Author: <b>" + (author == null ? "-" : StringEscapeUtils.escapeHtml4(author)) + "</b></div>");
	authorLabel.setId("author");
	return this;
    }

    public void clear ()
    {
	setAuthor(null);
	setConfigComment(Optional.empty());
	setConfigDate(null);
    }

}
