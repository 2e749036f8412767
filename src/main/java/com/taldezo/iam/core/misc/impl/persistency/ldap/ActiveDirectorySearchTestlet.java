/*
 * Runs a trial LDAP search for a testlet and returns the outcome as a short HTML text. A
 * connection pool plugin is loaded from configuration, one pooled connection searches each given
 * base with the same scope and filter, and the entries from all bases are gathered into one list.
 * When the server supports simple paging, only the first page of 100 entries is fetched per base,
 * and the loop stops at the first base that reports more. The pool plugin is unloaded on every
 * path once loading succeeds.
 */
package com.taldezo.iam.core.misc.impl.persistency.ldap;

import com.taldezo.iam.core.misc.util.ldap.LdapSearchContext;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchFilter;
import com.taldezo.iam.core.misc.util.ldap.PoolingLDAPInterface;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.google.common.collect.Lists;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply the pool configuration, bases, scope, filter and display attribute to
 * executeSearch; only the connectionPool property is checked before a run.
 */
public abstract class ActiveDirectorySearchTestlet implements Testlet {

    /**
     * The size of a search results page.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * The number of results entries to show.
     */
    private static final int RESULTS_TO_DISPLAY = 10;

    private static final String TESTLET_TITLE = "Active Directory Search Testlet";

    public static final String BUTTON_TOOLTIP = "Run search";

    private static final String TESTLET_ERROR = "Error while executing testlet search request.";

    private static final ELogger LOG = ELoggerFactory.getLogger(ActiveDirectorySearchTestlet.class);

    /**
     * Returns a SUCCESSFUL result with the rendered output, or an error result carrying the
     * exception if plugin loading fails or an LDAPException occurs.
     */
    protected TestletResult executeSearch(PluginConfiguration connectionPool, List<String> searchBases,
            LdapSearchContext.SearchLevel searchLevel, String searchFilter, @Nullable String attributeNameToDisplay,
            ConfigurationEnvironment env, ConfigurationContext context) {

        PoolingLDAPInterface pool;
        LDAPConnection connection;
        try {
            pool = (PoolingLDAPInterface) PluginLoader.get().loadPlugin(connectionPool, env, context);
            // This assignment keeps connection definitely assigned, so the catch block below can
            // compile when it passes connection to releaseDefunctConnection.
            connection = null;
        } catch (InitializeException e) {
            LOG.error(LogTypes.CONFIGURATION_ERROR, TESTLET_ERROR, e);
            return new TestletResult(TESTLET_TITLE, TESTLET_ERROR, e);
        }

        try {
            connection = pool.getConnection();
            boolean pageSizeExceeded = false;
            final List<SearchResultEntry> totalResult = new ArrayList<>();
            boolean simplePagingSupported = pool.isSimplePagingSupported();
            // Bases are searched in list order, so entries from earlier bases come first in the
            // displayed list.
            for (LdapSearchContext searchContext : getSearchContexts(searchBases, searchLevel)) {
                final SearchRequest req = new SearchRequest(searchContext.getSearchTree(),
                        searchContext.getSearchScope(), LdapSearchFilter.trimFilter(searchFilter));
                if (simplePagingSupported) {
                    // No cookie is ever sent back, so each request returns at most one page of
                    // PAGE_SIZE entries.
                    req.addControl(new SimplePagedResultsControl(PAGE_SIZE));
                }
                final SearchResult result = connection.search(req);

                totalResult.addAll(result.getSearchEntries());

                if (simplePagingSupported) {
                    // If a base has more matches than one page, the count is shown as ">100" and
                    // the remaining bases are skipped. For example, 250 matches under the first
                    // base give 100 collected entries and the text "Matching search results:
                    // >100".
                    if (SimplePagedResultsControl.get(result) != null
                            && SimplePagedResultsControl.get(result).moreResultsToReturn()) {
                        pageSizeExceeded = true;

                        break;
                    }
                }
            }

            pool.releaseConnection(connection);
            return new TestletResult(TestletResult.TestResult.SUCCESSFUL, TESTLET_TITLE,
                    buildOutput(totalResult, pageSizeExceeded, attributeNameToDisplay).toString());
        } catch (LDAPException e) {
            // An LDAPException marks the connection as defunct instead of returning it to the pool
            // for reuse.
            pool.releaseDefunctConnection(connection);
            LOG.error(LogTypes.CONFIGURATION_ERROR, TESTLET_ERROR, e);
            return new TestletResult(TESTLET_TITLE, TESTLET_ERROR, e);
        } finally {
            PluginLoader.unloadPluginTree(pool);
        }
    }

    private StringBuilder buildOutput(List<SearchResultEntry> totalResult, boolean pageSizeExceeded,
            String attributeNameToDisplay) {

        int numberOfResults = totalResult.size();
        // The initial capacity is only a sizing hint and does not limit the output length.
        final StringBuilder builder = new StringBuilder(numberOfResults);
        builder.append("Matching search results: ");

        if (pageSizeExceeded) {
            builder.append('>').append(PAGE_SIZE);
        } else {
            builder.append(numberOfResults);
        }

        builder.append("<br/><br/>").append("First matching entries:").append("<br/>");

        // At most RESULTS_TO_DISPLAY entries are listed. For example, 3 results give 3 lines and
        // 25 results give 10 lines.
        int searchIndexLimit = numberOfResults < RESULTS_TO_DISPLAY ? numberOfResults : RESULTS_TO_DISPLAY;

        for (int i = 0; i < searchIndexLimit; i++) {
            SearchResultEntry entry = totalResult.get(i);
            builder.append(i + 1).append(": ");

            // A null or empty attribute name, or an entry without that attribute, falls back to
            // showing the entry's DN.
            if (!StringUtils.isEmpty(attributeNameToDisplay) && entry.hasAttribute(attributeNameToDisplay)) {
                builder.append(entry.getAttributeValue(attributeNameToDisplay));
            } else {
                builder.append(entry.getDN());
            }

            builder.append("<br/>");
        }

        return builder;
    }

    private List<LdapSearchContext> getSearchContexts(List<String> base,
            LdapSearchContext.SearchLevel searchLevel) {
        // Builds one search context per base, each with the same search level.
        final List<LdapSearchContext> l = Lists.newLinkedList();

        for (String searchBase : base) {
            l.add(new LdapSearchContext(searchBase, searchLevel));
        }

        return l;
    }

    @Override
    public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context) {
        try {
            PluginConfiguration connectionPoolValue = PluginPropertyValueReader.effectivePluginPropertyValue(config,
                    "connectionPool", env, context);
            // Only a connectionPool value that resolves to non-null counts as configured; a
            // PropertyConfigurationException is also treated as not configured.
            if (connectionPoolValue == null) {
                return false;
            }
            return true;
        } catch (PropertyConfigurationException e) {
            return false;
        }
    }

    @Override
    public String getRequiredPropertiesMissingMessage() {
        return "Please configure all mandatory properties.";
    }

    @Override
    public TestletType getType() {
        // RESULT marks this as a testlet whose outcome is shown as a result text.
        return TestletType.RESULT;
    }

}
