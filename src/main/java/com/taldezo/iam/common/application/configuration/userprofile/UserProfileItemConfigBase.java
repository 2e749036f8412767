/*
 * Abstract base holding the six settings shared by the profile item configs. Each setting is
 * annotated as a plugin property with its description and default, and the Lombok-generated
 * getters implement the UserProfileItemConfig accessors. Subclass builder constructors pass all
 * six values to the protected all-args constructor. The forced no-args constructor leaves the
 * strings null and the booleans false, whatever defaults the annotations declare.
 */
package com.taldezo.iam.common.application.configuration.userprofile;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.PackagePrivate;

/**
 * The generated all-args constructor takes the non-static fields in declaration order:
 * stringResourceKey, propertyName, optional, modifiable, validateOnlyChangedValues, sortable.
 * Subclasses call it positionally, so reordering the boolean fields would silently swap their
 * values.
 */
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@NoArgsConstructor(force = true)
public abstract class UserProfileItemConfigBase implements UserProfileItemConfig {

    protected static final ELogger LOG = ELoggerFactory.getLogger(UserProfileItemConfigBase.class);

    @StringProperty(
            description = "String identifier for the language-specific string tables.",
            optional = false,
            exampleValues = { "userdata.label.salutation", "userdata.label.firstname", "userdata.label.lastname",
                    "userdata.label.email", "userdata.label.nationality", "userdata.label.birthdate",
                    "userdata.label.street", "userdata.label.street-number", "userdata.label.address2",
                    "userdata.label.zipcode", "userdata.label.town", "userdata.label.state", "userdata.label.country",
                    "userdata.label.company", "userdata.label.department", "userdata.label.office-phone",
                    "userdata.label.mobile-phone", "userdata.label.language", "userdata.label.correspondence-language",
                    "userdata.label.realm" })
    String stringResourceKey;

    @StringProperty(
            description = "Name of the context-data field in which the value is stored.",
            optional = false,
            exampleValues = { "surname", "givenname", "email", "mtan_number" })
    String propertyName;

    /**
     * The annotation declares "true" as its default, but the Java field starts as false under the
     * no-args constructor. StringUserProfileItemConfig reads this property by name in its prefill
     * check.
     */
    @BooleanProperty(
            description = "If this field is optional or mandatory for the user.",
            optional = true,
            defaultValue = "true")
    boolean optional;

    /**
     * Must equal the field name "optional". Package-private access lets same-package subclasses
     * such as StringUserProfileItemConfig use it in their validators.
     */
    @PackagePrivate
    static final String OPTIONAL_PROPERTY_NAME = "optional";
    
    @BooleanProperty(
            description = "Indicates if the user is allowed to change this property "
                    + "once it is set. Specifically, if this flag is set to false, then during self-registration "
                    + "the property could be set, but when editing the user data, this property would be read-only.",
            optional = true,
            defaultValue = "true")
    boolean modifiable;

    @BooleanProperty(
            description = "If enabled, only values that have been "
                    + "changed by the user (compared to the data loaded from the data layer) are validated.",
            optional = true,
            defaultValue = "true")
    boolean validateOnlyChangedValues;

    /**
     * Its property name is mirrored by SORTABLE_PROPERTY in UserProfileItemConfig, so the two must
     * be renamed together.
     */
    @BooleanProperty(
            description = "If enabled, the attribute is sortable in the user list if the underlying user iterator "
                    + "supports sorting.",
            optional = true,
            defaultValue = "true")
    boolean sortable;
}
