/*
 * Models a parsed configuration: top-level plugins, history items and modifications, plus a
 * snippet flag, schema version, optional IAM version and optional template metadata. List getters
 * return List.copyOf snapshots, and the add methods reject null. allPluginsInArbitraryOrder walks
 * breadth-first from the top-level plugins through plugin, plugin-list and plugin-map properties.
 * Any plugin object reached more than once through these properties is returned only the first
 * time.
 */
package com.taldezo.iam.plugin.framework.domain.model;

import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginMapProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.Property;
import com.taldezo.iam.plugin.framework.domain.model.property.PropertyVisitor;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleProperty;
import com.taldezo.iam.system.version.ConfigSchemaVersion;
import com.google.common.base.Preconditions;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

public class MedusaConfigurationElement {

  private final List<Plugin> toplevelPlugins = new ArrayList<>();
  private final List<ConfigHistoryMetaDataItem> history = new ArrayList<>();
  private final List<ConfigModification> modifications = new ArrayList<>();
  @Getter
  @Setter
  private boolean isDocumentTypeSnippet;
  @Getter
  @Setter
  private ConfigSchemaVersion schemaVersion = ConfigSchemaVersion.UNDEFINED_SCHEMA;

  @Getter
  private Optional<String> iamVersion = Optional.empty();

  @Getter
  private Optional<ConfigTemplateMetaData> templateMetaData = Optional.empty();

  public void setIamVersion(String iamVersion) {
    // Passing null resets the value to empty; the same holds for setTemplateMetaData.
    this.iamVersion = Optional.ofNullable(iamVersion);
  }

  public void setTemplateMetaData(ConfigTemplateMetaData configTemplateMetaData) {
    this.templateMetaData = Optional.ofNullable(configTemplateMetaData);
  }

  /**
   * A configuration counts as a template exactly when template metadata has been set.
   */
  public boolean isTemplate() {
    return getTemplateMetaData().isPresent();
  }

  public List<Plugin> getToplevelPlugins() {
    // Returns an unmodifiable snapshot, so later adds or sorts do not show up in a list already
    // handed out.
    return List.copyOf(toplevelPlugins);
  }

  public void sortToplevelPlugins(Comparator<Plugin> comparator) {
    // Sorts in place, which changes both the snapshot order and where the traversal starts.
    toplevelPlugins.sort(comparator);
  }

  public void addToplevelPlugin(Plugin plugin) {
    this.toplevelPlugins.add(Preconditions.checkNotNull(plugin));
  }

  public List<ConfigHistoryMetaDataItem> getHistory() {
    return List.copyOf(history);
  }

  public void addHistoryItem(ConfigHistoryMetaDataItem item) {
    this.history.add(Preconditions.checkNotNull(item));
  }

  public void addModification(ConfigModification modification) {
    this.modifications.add(Preconditions.checkNotNull(modification));
  }

  public List<ConfigModification> getModifications() {
    return List.copyOf(modifications);
  }

  public Iterable<Plugin> allPluginsInArbitraryOrder() {
    // Each iterator() call builds a fresh iterator from the current top-level list, so the
    // Iterable can be walked more than once.
    return () -> new MedusaConfigurationElementIterator(toplevelPlugins);
  }

  /**
   * toVisit works as a FIFO queue and seen records every plugin already queued. Plugin does not
   * override equals or hashCode, so both compare plugin objects by identity.
   */
  private static final class MedusaConfigurationElementIterator implements Iterator<Plugin> {
    private final Set<Plugin> seen;
    private final List<Plugin> toVisit;

    private MedusaConfigurationElementIterator(List<Plugin> toplevelPlugins) {
      toVisit = new LinkedList<>(toplevelPlugins);
      // Top-level plugins are marked seen up front, so a property pointing back to one does not
      // queue it again. A plugin listed twice at top level is still queued twice.
      seen = new HashSet<>(toplevelPlugins);
    }

    @Override
    public boolean hasNext() {
      return !toVisit.isEmpty();
    }

    @Override
    public Plugin next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      // A plugin's children are queued only when that plugin is returned. For example, if A
      // references B and B lists C and A, the iterator yields A, then B, then C, and skips A the
      // second time because it is already in seen.
      Plugin cur = toVisit.removeFirst();
      for (Property property : cur.getProperties()) {
        checkAndAddProperties(property);
      }

      return cur;
    }

    private void checkAndAddProperties(Property property) {
      property.accept(new PropertyVisitor() {
        @Override
        public void visitSimpleProperty(SimpleProperty property) {
          // ignore
        }

        @Override
        public void visitSimpleListProperty(SimpleListProperty property) {
          // ignore
        }

        @Override
        public void visitPluginProperty(PluginProperty property) {
          // An unset plugin property adds nothing to the queue.
          if (property.getValue().isPresent()) {
            addIfNotAlreadySeen(property.getValue().get());
          }
        }

        private void addIfNotAlreadySeen(Plugin plugin) {
          // The seen check is what makes cyclic references terminate.
          if (!seen.contains(plugin)) {
            seen.add(plugin);
            toVisit.add(plugin);
          }
        }

        @Override
        public void visitPluginMapProperty(PluginMapProperty property) {
          for (Plugin plugin : property.getPluginMap().values()) {
            addIfNotAlreadySeen(plugin);
          }
        }

        @Override
        public void visitPluginListProperty(PluginListProperty property) {
          for (Plugin plugin : property.getPlugins()) {
            addIfNotAlreadySeen(plugin);
          }
        }
      });
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
