/*
 * Fixed set of Radius attribute names that may carry an SSO credential, looked up
 * case-insensitively from a static map, each able to build its attribute for a given value.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.service;

import com.taldezo.iam.core.misc.util.locale.LocaleUtil;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.context.IamRadiusServerContext;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttribute;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Radius attributes that can carry an SSO credential.
 */
public final class SsoCredentialRadiusAttribute
{
    private static final Map<String, SsoCredentialRadiusAttribute> TYPES_BY_NAME;

    static
    {
        TYPES_BY_NAME = new HashMap<>();
        // Only CLASS and FILTER-ID are supported; keys are upper case as lookups are case-insensitive.
        TYPES_BY_NAME.put("CLASS", new SsoCredentialRadiusAttribute("Class"));
        TYPES_BY_NAME.put("FILTER-ID", new SsoCredentialRadiusAttribute("Filter-Id"));
    }

    private final String name;

    private SsoCredentialRadiusAttribute(String name)
    {
        assert name != null;
        this.name = name;
    }

    public String getName() { return this.name; }

    /**
     * Delegates to the server context using the canonical spelling, such as "Filter-Id", whatever
     * case was used for lookup.
     */
    public IamRadiusServerAttribute createRadiusAttribute(String ssoValue) throws RuntimeException
    {
        return IamRadiusServerContext.createSsoAttribute(this.name, ssoValue);
    }

    public static SsoCredentialRadiusAttribute getFromName(String name)
    {
        // A null name raises IllegalArgumentException before the lookup.
        Preconditions.checkArgument(name != null, "name null");
        // Upper-cases with the system-string locale, so "class" and "Class" both find the Class
        // entry; any other name returns null.
        return TYPES_BY_NAME.get(name.toUpperCase(LocaleUtil.getForSystemStrings()));
    }
}
