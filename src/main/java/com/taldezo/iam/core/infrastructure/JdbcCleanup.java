package com.taldezo.iam.core.infrastructure;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Method;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Optional;

/**
 * Helper class to perform clean-up necessary during JDBC driver shutdown.
 */
public final class JdbcCleanup {

	private static final ELogger LOG = ELoggerFactory.getLogger(JdbcCleanup.class);

	private JdbcCleanup() {

	}

	/**
	 * Stops the MySQL abandoned-connection cleanup thread and deregisters all JDBC drivers loaded by this
	 * class's class loader.
	 */
	public static void deregisterJdbcDrivers() {
		// The MySQL cleanup thread is stopped before its driver is deregistered.
		stopMysqlThread();

		DriverManager.getDrivers();  // called for its side effects, the result is not used
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		while (drivers.hasMoreElements()) {
			Driver driver = drivers.nextElement();
			// Only drivers from this class loader are removed; drivers loaded by a shared
			// container loader stay registered for other applications.
			if (driver.getClass().getClassLoader() == JdbcCleanup.class.getClassLoader()) {
				try {
					LOG.debug("Deregistering JDBC driver " + driver.getClass().getName());
					DriverManager.deregisterDriver(driver);
				} catch (SQLException | RuntimeException e) {
					LOG.debug("Ignoring exception while deregistering driver " + driver.getClass().getName() + ": " + e
							.getMessage());
				}
			}
		}
	}

	/**
	 * Stops MySQL's "abandoned connection cleanup thread", if present, by invoking its shutdown method
	 * and waiting briefly afterwards.
	 */
	@SuppressFBWarnings({ "DE_MIGHT_IGNORE", "REC_CATCH_EXCEPTION" })
	private static void stopMysqlThread() {
		final int AFTER_STOP_WAIT_MS = 500;
		try {
			Optional<Method> shutdownMethod = getShutdownMethod();
			if (shutdownMethod.isPresent()) {
				LOG.debug("Stopping MySQL's AbandonedConnectionCleanupThread...");
				shutdownMethod.get().invoke(null);
				// Gives the stopped thread 500 ms to finish; any exception here, including
				// interruption, is swallowed.
				Thread.sleep(AFTER_STOP_WAIT_MS);
			}
		} catch (Exception e) {
			// ignore any problem
		}
	}

	@VisibleForTesting
	static Optional<Method> getShutdownMethod() {
		Optional<Class<?>> cleanupThreadClass = getCleanupThreadClass();
		if (cleanupThreadClass.isPresent()) {
			try {
				// checkedShutdown must be public and take no arguments; it is invoked with a null
				// target, as a static method.
				return Optional.of(cleanupThreadClass.get().getMethod("checkedShutdown"));
			} catch (NoSuchMethodException e) {
				// no method -> no MySQL thread to stop
			}
		}
		return Optional.empty();
	}

	@VisibleForTesting
	static Optional<Class<?>> getCleanupThreadClass() {
		try {
			// The com.mysql.jdbc name is tried first, then com.mysql.cj.jdbc; if neither loads,
			// nothing is stopped.
			return Optional.of(Class.forName("com.mysql.jdbc.AbandonedConnectionCleanupThread"));
		} catch(Exception e) {
			try {
				return Optional.of(Class.forName("com.mysql.cj.jdbc.AbandonedConnectionCleanupThread"));
			} catch (Exception ex) {
				return Optional.empty();
			}
		}
	}

}
