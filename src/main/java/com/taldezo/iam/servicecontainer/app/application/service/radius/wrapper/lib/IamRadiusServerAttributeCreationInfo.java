/*
 * Immutable pair of attribute name and type number. Lombok generates the constructor, value
 * equality, toString and the fluent accessors name() and type().
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@AllArgsConstructor
@SuppressWarnings("PMD.ConstructorOnlyInitializesOrCallOtherConstructors")
@EqualsAndHashCode @ToString
@Accessors(fluent = true)
public final class IamRadiusServerAttributeCreationInfo {
    @Getter private final String name;
    @Getter private final int type;

    /**
     * Static factory that does the same as the all-args constructor.
     */
    public static IamRadiusServerAttributeCreationInfo info(String name, int type) {
        return new IamRadiusServerAttributeCreationInfo(name, type);
    }
}
