/*
 * Holds one name/value pair used as an HTTP request parameter and exposes it as a plugin whose two
 * properties are both mandatory. Lombok supplies the getters, the builder and both constructors.
 */
package com.taldezo.iam.core.misc.util.httpclient;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Represents a name value pair. Used for http request parameters.
 */
@Plugin(
        displayName = "HTTP Parameter",
        description = "A HTTP parameter consisting of a name and a value."
)
@Getter
@Builder(builderClassName = "HttpParameterBuilder")
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class HttpParameter {

    /**
     * Literal placeholder token; nothing in this class replaces it, so any substitution happens in
     * code that reads the value.
     */
    public static final String PASSWORD_IDENTIFIER = "${PASSWORD}";

    @StringProperty(
            description = "The name of the HTTP parameter.",
            optional = false,
            exampleValues = {"uid", "userId", "username", "contractNo"})
    private String name;
    /**
     * Stored verbatim; templates such as ${user-id} are resolved, if at all, by the enclosing
     * plugin.
     */
    @StringProperty(
            description = "The value of the HTTP parameter. Some enclosing plugins might provide template substitution "
                    + "mechanism. Please check the property description.",
            optional = false,
            exampleValues = {"submit", "LOGIN", "${user-id}"})
    private String value;

}
