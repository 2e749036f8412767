/*
 * Immutable value pairing a resource path with an optional resource set name, created only through
 * the two static factories. Lombok builds equality from the fields directly rather than from the
 * getters, so the Path and the nullable name are compared as stored.
 */
package com.taldezo.iam.common.infrastructure.i18n;

import jakarta.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Value;

import java.nio.file.Path;
import java.util.Optional;

@Value
@EqualsAndHashCode(doNotUseGetters = true)
public class UiResourceIdentifier {

    private final Path resource;
    @Nullable private final String resourceSetName;

    private UiResourceIdentifier(Path resourceFilename, @Nullable String resourceSetName) {
        this.resource = resourceFilename;
        this.resourceSetName = resourceSetName;
    }

    public static UiResourceIdentifier withResourceSet(Path resource, String resourceSetName) {
        return new UiResourceIdentifier(resource, resourceSetName);
    }

    public static UiResourceIdentifier withoutResourceSet(Path resource) {
        return new UiResourceIdentifier(resource, null);
    }

    /**
     * Exposes the path in its string form, while equals and hashCode still compare the Path field
     * itself.
     */
    public String getResource() {
        return resource.toString();
    }

    public Optional<String> getResourceSetName() {
        return Optional.ofNullable(resourceSetName);
    }
}
