/*
 * Holds one history entry of a configuration file as three optional parts. Each part is stored as
 * null when absent and exposed as an Optional. The date is copied on every set and get, so callers
 * cannot change the stored instant through a Date they hold.
 */
package com.taldezo.iam.plugin.framework.domain.model;

import java.util.Date;
import java.util.Optional;

/**
 * One entry of the change history stored in a configuration file: who changed it, when, and why.
 * Each part may be missing.
 */
public class ConfigHistoryMetaDataItem {

  private String author;
  private Date date;
  private String description;

  public Optional<String> getAuthor() {
    return Optional.ofNullable(author);
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  /**
   * Date is mutable, so it is copied in and out.
   */
  public Optional<Date> getDate() {
    return Optional.ofNullable(date).map(d -> new Date(d.getTime()));
  }

  public void setDate(Date date) {
    this.date = date == null ? null : new Date(date.getTime());
  }

  public Optional<String> getDescription() {
    return Optional.ofNullable(description);
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
