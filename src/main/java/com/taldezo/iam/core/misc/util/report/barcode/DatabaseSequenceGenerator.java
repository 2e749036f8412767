/*
 * Keeps a named counter in one row of a database table: getSequenceNumber reads it,
 * updateSequenceNumber overwrites it, reset writes 0, and increment reads the value and then
 * writes it plus one. Each call takes its own connection from sqlDataSource. Table and column
 * names are joined into the SQL text, while the sequence name is bound as a parameter. Reads and
 * writes both require exactly one row with that name and throw SequenceException otherwise. The
 * synchronized lock covers only this instance.
 */
package com.taldezo.iam.core.misc.util.report.barcode;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

@Plugin(description = "<p>Sequence generator storing the sequence number in a database.</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DatabaseSequenceGenerator implements SequenceGenerator {

	private static final ELogger LOG = ELoggerFactory.getLogger(DatabaseSequenceGenerator.class);

	@PluginProperty(description = "Defines how connections to the database are obtained.",
			optional = false)
	private DataSource sqlDataSource;

	@StringProperty(description =
			"The name of the sequence. It must be a unique value in the column specified by property "
			+ "\"Column Sequence Name\".",
			optional = false,
			exampleValues = {"Sendungsnummer01", "SEQ-A"})
	private String sequenceName;

	@StringProperty(description = "The name of the table where the sequence is stored.",
			optional = true,
			defaultValue = "SEQUENCES",
			exampleValues = {"SEQUENCES", "COUNTERS"})
	private String tableName;

	@StringProperty(description = "The name of the column holding the sequence name.",
			optional = true,
			defaultValue = "NAME",
			exampleValues = {"ID", "NAME"})
	private String columnSequenceName;

	@StringProperty(description =
			"The name of the column holding the sequence number. The column must be of a numeric type.",
			optional = true,
			defaultValue = "STATE",
			exampleValues = "STATE")
	private String columnSequenceNumber;


	@Override
	public synchronized void reset() throws SequenceException {
		updateSequenceNumber(0);
	}

	@Override
	public synchronized void increment() throws SequenceException {
		long seqNumber = getSequenceNumber();
		// Read and write run in separate connections and transactions, e.g. a stored 41 is read
		// and 42 is written back.
		updateSequenceNumber(seqNumber + 1);
	}

	@SuppressFBWarnings("SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE")
	private void updateSequenceNumber(long newValue) throws SequenceException {
		try {
			Connection conn = null;
			PreparedStatement statement = null;
			try {
				// get connection
				conn = sqlDataSource.getConnection();
				conn.setReadOnly(false);
				// With auto-commit off, the update stays pending until the row count has been
				// checked, so a wrong match can be rolled back.
				conn.setAutoCommit(false);
				//UPDATE SEQUENCES SET STATE = <newState> WHERE NAME = <boxName>
				String query = "UPDATE " + tableName + " SET " + columnSequenceNumber + " = " + newValue + " WHERE "
						+ columnSequenceName + " = ?";
				// newValue is a long written straight into the SQL text, and the sequence name is
				// bound to the single placeholder below.
				statement = conn.prepareStatement(query);
				statement.setString(1, sequenceName);
				int affectedRows = statement.executeUpdate();
				statement.close();
				// Zero rows means no row carries this sequence name; the change is rolled back
				// before the exception is thrown.
				if (affectedRows == 0) { //no rows for update found
					conn.rollback();
					conn.close();
					throw new SequenceException("Sequence with name \"" + sequenceName + "\" was not updated "
							+ "(no match).");
				}
				// More than one row means the name is not unique; rolling back leaves every
				// matching row unchanged.
				if (affectedRows > 1) { //more than one row updated
					conn.rollback();
					conn.close();
					throw new SequenceException("Sequence with name \"" + sequenceName + "\" was not unique (updated "
							+ "more than one row).");
				}
				// Commit happens only when exactly one row was updated.
				conn.commit();
				conn.close();
			} finally { // ALWAYS close Statement and Connection, whether there was an error or not
				try {
					if (statement != null) {
						statement.close();
					}
				} finally {
					try {
						// On success the connection is already closed, so the rollback is skipped;
						// after an exception it discards the uncommitted update.
						if (conn != null && !conn.isClosed()) {
							conn.rollback();
						}
					} finally {
						if (conn != null) {
							conn.close();
						}
					}
				}
			}
		} catch (SQLException e) {
			throw new SequenceException("Error while updating sequence with name \"" + sequenceName + "\" "
					+ "(getting connection from data source): " + e.getMessage(), e);
		}
		// Logged only after a committed update, since every failure path throws before this line.
		LOG.info("DatabaseSequenceGenerator: Updated Sequence with name \"" + sequenceName + "\". "
				+ "New value: " + newValue);
	}

	@Override
	@SuppressFBWarnings("SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE")
	public long getSequenceNumber() throws SequenceException {
		try {
			try (Connection conn = sqlDataSource.getConnection()) {
				// Only a read-only hint, because this method just selects.
				conn.setReadOnly(true);
				//SELECT column_sequence_number FROM table_name WHERE column_sequence_name = <sequenceName>
				String query = "SELECT " + columnSequenceNumber + " FROM " + tableName + " WHERE "
						+ columnSequenceName + " = ?";
				try (PreparedStatement statement = conn.prepareStatement(query)) {
					statement.setString(1, sequenceName);
					try (ResultSet rs = statement.executeQuery()) {
						if (!rs.next()) {
							throw new SequenceException("Sequence with name \"" + sequenceName + "\" not found.");
						}
						// JDBC getLong returns 0 for an SQL NULL, so a NULL stored value reads as
						// 0.
						long seqNumber = rs.getLong(1);
						// A second row means the name matches several rows, so no single value can
						// be returned.
						if (rs.next()) {
							throw new SequenceException("Sequence with name \"" + sequenceName + "\" is not unique.");
						}
						return seqNumber;
					}
				}
			}
		} catch (SQLException e) {
			throw new SequenceException("Error while reading sequence with name \"" + sequenceName + "\" "
					+ "(getting connection from data source): " + e.getMessage(), e);
		}
	}
}
