package com.taldezo.iam.core.misc.impl.persistency.ldap;

import com.unboundid.ldap.sdk.Attribute;

/**
 * Common interface of attributes related to ldap modifications.
 */
public interface LdapAttribute {

    /**
     * get the {@code com.unboundid.ldap.sdk.Attribute} of this implementing attribute.
     *
     * @return the {@code Attribute}
     */
    Attribute getAttribute();

}
