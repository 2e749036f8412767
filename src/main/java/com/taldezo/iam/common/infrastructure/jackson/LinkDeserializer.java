/*
 * Turns a JSON value into a JAX-RS Link. The value is read as a tree, its text is taken, and a
 * link is built with that text as the URI.
 */
package com.taldezo.iam.common.infrastructure.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import jakarta.ws.rs.core.Link;

import java.io.IOException;

public class LinkDeserializer extends StdDeserializer<Link> {

    /**
     * Passes Link.class to StdDeserializer, which records it as the handled type.
     */
    protected LinkDeserializer() {
        super(Link.class);
    }

    @Override
    public Link deserialize(JsonParser jp, DeserializationContext context)
            throws IOException, JsonProcessingException {

        JsonNode object = jp.getCodec().readTree(jp);
        // For a JSON string node asText returns the string itself, which then becomes the link's
        // URI unchanged.
        String href = object.asText();
        Link.Builder uriBuilder = Link.fromUri(href);

        return uriBuilder.build();
    }
}
