/*
 * Runs a trial group search from configured values: it reads the connection pool, group search
 * bases, group search scope and group search filter for the given environment and context, then
 * hands them to the inherited executeSearch. The required-properties check adds a group-specific
 * rule on top of the parent's check. An empty list of group search bases fails at once. If that
 * property has the wrong type, the exception is ignored and the parent's check alone decides.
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

public class ActiveDirectoryConnectorGroupSearchTestlet extends ActiveDirectorySearchTestlet {

    public Testlet.TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyConfigurationException {
        // Every property is resolved with the same env and context, so all the search parameters
        // come from one environment.
        final PluginConfiguration connectionPoolValue =
                PluginPropertyValueReader.effectivePluginPropertyValue(config, "connectionPool", env, context);
        final List<String> groupContainterNodeValues = StringListPropertyValueReader.effectiveStringListConfigValue(config, "groupSearchBases", env, context);
        final SearchScope searchScope = EnumPropertyValueReader.effectiveConfigEnum(config, "groupSearchScope", env, context);
        final String groupSearchFilterValue = StringPropertyValueReader.effectiveStringConfigValue(config, "groupSearchFilter", env, context);

        // Null goes where the user search passes an id attribute name, because a group search has
        // none. The scope enum is turned into its search level before the call.
        return executeSearch(connectionPoolValue, groupContainterNodeValues, searchScope.getSearchLevel(), groupSearchFilterValue, null, env, context);
    }

    @Override
    public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context) {
        try{
            final List<String> groupSearchBases = StringListPropertyValueReader
                    .effectiveStringListConfigValue(config, "groupSearchBases", env, context);
            // An empty list returns false without asking the parent, so missing bases are reported
            // even when the other settings are complete.
            if (groupSearchBases.isEmpty()){
                return false;
            }
        }catch (PropertyTypeMismatchException ignored){
            // fall through to the generic check
        }
        // Reached when the bases are non-empty or the property had the wrong type. In both cases
        // the parent's generic check gives the result.
        return super.areRequiredPropertiesConfigured(config, env, context);
    }

    @Override
    public String getRequiredPropertiesMissingMessage() {
        // One message names both settings because a false result can come from the empty-bases
        // rule or from the parent's check.
        return "Please configure \"Group Search Bases\" and \"Connection Settings\".";
    }
}
