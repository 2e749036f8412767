/*
 * Configuration plugin for one extra JDBC driver setting given as a name/value pair;
 * JdbcDataSource.getDriverProperties copies each instance into a Properties entry, and Lombok
 * supplies the getters, a builder and both constructors.
 */
package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "Holds information about additional driver-specific properties.")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class JdbcDriverProperty {

    @StringProperty(
            optional = false,
            description = "The name of the driver property.",
            exampleValues = {"oracle.net.encryption_client", "oracle.net.encryption_types_client"})
    private String property;
    static final String PROPERTY_FIELD = "property";

    @StringProperty(
            optional = false,
            description = "The value of the driver property.",
            exampleValues = {"REJECTED", "ACCEPTED", "REQUESTED", "REQUIRED", "RC4_256"})
    private String value;
    static final String VALUE_FIELD = "value";

}
