/*
 * Helpers for tests that need plugins loaded from YAML: h2Url names a per-folder in-memory H2
 * database that carries the program's schema, and h2Database turns it into a YAML connection pool
 * entry. load wraps the given entries in a configuration header, writes them to a new temp file
 * and returns the loaded plugin with the given id. Callers typically pass h2Database(dir) followed
 * by their own entries, so those entries can refer to the plugin "database".
 */
package com.taldezo.iam.plugin.framework;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.taldezo.iam.plugin.framework.misc.util.PluginConfigurationDictionaryUtils;
import com.taldezo.iam.system.config.ConfigFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/** Loads plugins from a YAML configuration the way the program loads its configuration. */
public final class PluginConfigs {

	/** The JDBC URL of an in-memory H2 database named after the folder, with the program's schema. */
	public static String h2Url(Path dir) {
		// The database is named after the folder's last name element, so tests with different temp
		// folders get separate databases. DB_CLOSE_DELAY=-1 keeps the in-memory database alive
		// while the JVM runs, and INIT runs the schema script each time a connection is opened.
		return "jdbc:h2:mem:" + dir.getFileName() + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM "
				+ "'classpath:com/taldezo/iam/database/infrastructure/schema.sql'";
	}

	/** A JdbcConnectionPool plugin "database" on {@link #h2Url(Path)}, to prepend to other plugins. */
	public static String h2Database(Path dir) {
		// The entry is indented as a list item under spec, so it can be prepended to the plugins
		// passed to load; the URL is quoted because it contains ';' and quote characters.
		return """
				  - id: database
				    displayName: Database
				    type: com.taldezo.iam.core.misc.impl.persistency.db.JdbcConnectionPool
				    properties:
				      driverClass: org.h2.Driver
				      url: "%s"
				      user: sa
				      password: sa
				""".formatted(h2Url(dir));
	}

	/** Writes the plugins (YAML list items under "spec") to a config file in dir and loads the one with the id. */
	@SuppressWarnings("unchecked")
	public static <T> T load(Path dir, String plugins, String id) throws Exception {
		System.setProperty("iam.internal.properties.initialized", "true");
		// createTempFile gives every call its own file in dir, so several loads in one test do not
		// overwrite each other. The plugins are appended right after "spec:" and must already
		// carry the list indentation shown in h2Database.
		Path file = Files.writeString(Files.createTempFile(dir, "iam-config", ".yaml"), """
				schemaVersion: iam.taldezo.com/v1.1
				type: IamConfig
				metadata:
				  iamVersion: "8.6"
				spec:
				""" + plugins);
		var dictionary = PluginConfigurationDictionaryUtils.loadDictionaryFromFile(file, ConfigFormat.YAML_FORMAT,
				Optional::empty, ConfigurationEnvironment::common);
		// The unchecked cast to T is only checked where the caller assigns the result, so a wrong
		// type fails there with ClassCastException.
		return (T) PluginLoader.get().loadPlugin(dictionary.getByUuid(id));
	}

	/**
	 * A holder of static helpers, never instantiated.
	 */
	private PluginConfigs() {
	}
}
