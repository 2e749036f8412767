/*
 * Configuration holder that pairs a context data field name with the SQL query whose result
 * supplies that field's value. Lombok generates the getters, a builder and both constructors; the
 * class itself only stores the two strings and does no query handling.
 */
package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "<p>Specifies how to determine a read-only context data value using an SQL query.</p>"
  + "<p>The query may use ${xxx} variables to refer to database columns in the main object (e.g. user) the "
  + "context data is added to.<br/><i>Example (reading a user):</i> "
  + "<code>SELECT separateColum FROM OTHER_TABLE WHERE username = ${username}</code></p>"
  + "<p>From the result of the query, the first selected column is interpreted as string and used as context data value.</p>")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
public final class AdditionalContextData
{
  @StringProperty(description = "The name of the context data field.", exampleValues = "customField1", optional = false)
  private String name;
  
  /**
   * Stored verbatim; any ${...} placeholders are not resolved in this class.
   */
  @StringProperty(description = "The SQL query used to retrieve the value for the context data field. See plugin description for details.",
      exampleValues = "SELECT separateColum FROM OTHER_TABLE WHERE username = ${username}", optional = false)
  private String query;

}
