package com.taldezo.iam.plugin.configeditor.ui.plugintrees;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.data.tree.PluginConfigurationTreeItem;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.application.service.license.LicenseManager;
import com.taldezo.iam.plugin.framework.domain.model.verification.exception.PluginLicenseViolationException;
import com.taldezo.iam.plugin.framework.domain.model.verification.exception.PluginPropertyLicenseViolationException;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationPropertiesView;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.vaadin.server.ThemeResource;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValidationStatusHandler {
   /**
    * Returns null when the node has no errors. Otherwise the error icon, lowered to a warning when
    * any of its errors is a license violation.
    */
   public ThemeResource getValidationStatusIconForPluginNode(PluginConfigurationTreeItem currentNode) {
      ThemeResource localValidationIcon = null;
      if (currentNode.hasErrors()) {
         localValidationIcon = GuiResources.ICON_VALIDATION_ERROR;
         // A single license violation is enough to show a warning, even when other, non-license
         // errors are present too.
         if (containsLicenseViolationExceptions(currentNode.getErrors())) {
            localValidationIcon = GuiResources.ICON_VALIDATION_WARNING;
         }
      }
      return localValidationIcon;
   }

   /**
    * The warning marks a child with errors under a parent that has none. When both have errors, or
    * the child has none, no icon is returned.
    */
   public ThemeResource getParentValidationIcon(PluginConfigurationTreeItem currentNode, PluginConfigurationTreeItem parentNode) {
      if (currentNode.hasErrors() && !parentNode.hasErrors()) {
         return GuiResources.ICON_VALIDATION_WARNING;
      }
      return null;
   }

   /**
    * Collect the local validation problems (i.e. constraints, constraint list) problems + license violation errors.
    * @param pc the plugin configuration under validation. 
    * @param environment the current environment used to validate the configuration.
    * @param validations map of validations that are already performed.
    * @param application the application providing the license manager.
    * @return a set of exceptions related to potential errors that concern the local validation problem.  
    */
   public Set<ConfigurationException> collectLocalValidationErrors(
         PluginConfiguration pc, ConfigurationEnvironment environment, Map<PluginConfiguration, List<ConfigurationException>> validations,
         ConfigEditorApplication application
    ) {
       // The LinkedHashSet keeps the errors already found first and in order, and drops duplicates
       // by equals. A configuration missing from the map starts with no errors.
       Set<ConfigurationException> localExceptions = new LinkedHashSet<>(
             validations.getOrDefault(pc,Collections.<ConfigurationException>emptyList())
             );
       // Retrieve the collection of configuration context on which additional checks are to be performed.
       Collection<ConfigurationContext> configurationContexts = new PluginConfigurationPropertiesView(pc, environment
             ).inheritFromParent().inheritFromCommonEnvironment().getProperties().getAllConfigurationContexts(); 
       
       // for each configuration context the license violations are added. 
       LicenseManager licenseManager = application.getLicenseManager();
       // License violations are gathered per context after inheritance is applied. With no
       // contexts, only the errors already found are returned.
       for (ConfigurationContext context : configurationContexts) {
          List<ConfigurationException> exceptions = licenseManager.getConfigLicenseViolations(pc, environment, context);
          localExceptions.addAll(exceptions);
       }
       
       return localExceptions;
    }

   /**
    * True if at least one exception is either of the two license violation types. An empty
    * collection gives false.
    */
   private static boolean containsLicenseViolationExceptions(Collection<ConfigurationException> localExceptions) {
      return !Collections2.filter(localExceptions, Predicates.
            or(Predicates.instanceOf(PluginLicenseViolationException.class),
               Predicates.instanceOf(PluginPropertyLicenseViolationException.class))
      ).isEmpty();
   }
}
