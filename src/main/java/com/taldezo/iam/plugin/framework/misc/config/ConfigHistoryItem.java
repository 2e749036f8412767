/*
 * Holds one configuration history entry: author, date and comment, any of which may be null. The
 * date is copied on construction and on every read, so callers cannot change the stored Date.
 * getDisplayText and toString print the three parts, with "-" for each missing one.
 */
package com.taldezo.iam.plugin.framework.misc.config;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.Optional;

import lombok.Value;

import org.apache.commons.lang3.time.FastDateFormat;

@Value
public class ConfigHistoryItem {

    public static final String DATETIME_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    String author;
    Date date;
    String comment;

    public ConfigHistoryItem(String author, Date date, String comment) {
        this.author = author;
        this.date = Optional.ofNullable(date).map(d -> new Date(d.getTime())).orElse(null);
        this.comment = comment;
    }

    @Nullable
    public String getAuthor() {
        return author;
    }

    @Nullable
    public Date getDate() {
        return Optional.ofNullable(date).map(d -> new Date(d.getTime())).orElse(null);
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public String getDisplayText() {
        String authorText = "Author: " + ((author == null) ? "-" : author);
        // Uses FastDateFormat in the default time zone and locale. For example, author admin with
        // null date and null comment gives "Author: admin, Date: -, Comment: -".
        String dateText = "Date: " + ((date == null) ? "-" : FastDateFormat.getInstance(DATETIME_FORMAT_PATTERN).format(date));
        String commentText = "Comment: " + ((comment == null) ? "-" : comment);

        return String.join(", ", authorText, dateText, commentText);
    }

    @Override
    public String toString() {
        return getDisplayText();
    }

}
