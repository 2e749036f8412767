/*
 * Runs a trial user search from configured values: it reads the connection pool, user search
 * bases, scope, filter and the user id attribute name, then hands them to the inherited
 * executeSearch. The required-properties check rejects an empty list of user search bases. If that
 * property has the wrong type, the exception is ignored and the parent's check decides. No
 * missing-properties message is defined here, so the inherited one is used.
 */
package com.taldezo.iam.core.misc.impl.activedirectory;

import com.taldezo.iam.core.misc.impl.persistency.ldap.ActiveDirectorySearchTestlet;
import com.taldezo.iam.core.misc.util.ldap.SearchScope;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.List;

public class ActiveDirectoryConnectorUserSearchTestlet extends ActiveDirectorySearchTestlet {

    public Testlet.TestletResult performTest(final PluginConfiguration config, final ConfigurationEnvironment env,
            final ConfigurationContext context) throws PropertyConfigurationException {
        final PluginConfiguration connectionPoolValue =
                PluginPropertyValueReader.effectivePluginPropertyValue(config, "connectionPool", env, context);

        final List<String> userSearchBasesValue = StringListPropertyValueReader.effectiveStringListConfigValue(config, "userSearchBases", env, context);
        final SearchScope userSearchScopeValue = EnumPropertyValueReader.effectiveConfigEnum(config, "userSearchScope", env, context);
        final String userSearchFilterValue = StringPropertyValueReader.effectiveStringConfigValue(config, "userSearchFilter", env, context);
        // Unlike the group search, this search also passes an attribute name to executeSearch,
        // taken here from userIdAttributeName.
        final String userIdAttributeNameValue = StringPropertyValueReader.effectiveStringConfigValue(config, "userIdAttributeName", env, context);

        // The scope enum is turned into its search level, and all five values come from the same
        // env and context.
        return executeSearch(connectionPoolValue, userSearchBasesValue, userSearchScopeValue.getSearchLevel(), userSearchFilterValue, userIdAttributeNameValue, env, context);
    }

    @Override
    public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context) {
        try{
            final List<String> userSearchBases = StringListPropertyValueReader
                    .effectiveStringListConfigValue(config, "userSearchBases", env, context);
            // Returns false at once for an empty list, without consulting the parent.
            if (userSearchBases.isEmpty()){
                return false;
            }
        }catch (PropertyTypeMismatchException ignored){
            // fall through to the generic check
        }
        // Reached for non-empty bases or after a type mismatch; the generic check then gives the
        // final answer.
        return super.areRequiredPropertiesConfigured(config, env, context);
    }

}
