/*
 * Supplies the string a plugin reports as its context value.
 */
package com.taldezo.iam.core.misc.authen.compatibility;

public interface AuthPluginContextValue {
    String contextValue();
}
