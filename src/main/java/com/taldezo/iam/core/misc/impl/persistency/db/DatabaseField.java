/*
 * Configuration holder for one database column name and the literal value text for it, with Lombok
 * getters, builder and constructors, plus setters for tests.
 */
package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.annotations.VisibleForTesting;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "Name-Value pair where the name represents the column of a db field.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class DatabaseField {

  @StringProperty(description = "The name of the db column.", exampleValues = "column_name", optional = false)
  @Getter
  private String column;
  
  /**
   * Kept as raw text and not quoted here, so string values must carry their own quotes, as in the
   * 'foobar' example.
   */
  @StringProperty(
      description = "The value of the database field. Make sure to use single quotes when inserting string data.",
      exampleValues = { "13", "'foobar'" }, optional = false)
  @Getter
  private String value;

  @VisibleForTesting
  public void setColumn(String column) {
    this.column = column;
  }

  @VisibleForTesting
  public void setValue(String value) {
    this.value = value;
  }

}
