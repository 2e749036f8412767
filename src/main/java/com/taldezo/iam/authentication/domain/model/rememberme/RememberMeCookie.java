/*
 * Immutable value for the parts of a Set-Cookie entry. The builder normalizes optional input: a
 * null or blank domain or path becomes an empty Optional, and a null max age becomes an empty
 * OptionalInt. Name and value must be non-null.
 */
package com.taldezo.iam.authentication.domain.model.rememberme;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.OptionalInt;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

/**
 * Representation of a {@code Set-Cookie}-Header (entry).
 */
@Value
public class RememberMeCookie {

     String name;

     Optional<String> domain;

     Optional<String> path;

     String value;

     OptionalInt maxAge;

     @Builder
     private RememberMeCookie(@NonNull String name,
                              @Nullable String domain,
                              @Nullable String path,
                              @NonNull String value,
                              @Nullable Integer maxAge) {
          this.name = name;
          // A blank string such as " " is treated the same as null.
          this.domain = Optional.ofNullable(domain).filter(StringUtils::isNotBlank);
          this.path = Optional.ofNullable(path).filter(StringUtils::isNotBlank);
          this.value = value;
          this.maxAge = (maxAge == null) ? OptionalInt.empty() : OptionalInt.of(maxAge);
     }

}
