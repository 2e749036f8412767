/*
 * Turns a stream of persistent users into one CSV text and wraps it in an export result with a
 * content type and a timestamped file name. The header row and each record are built by separate
 * methods that must add columns in the same order: username, roles, one column per configured
 * context key, then fifteen login, lock, validity and password columns when full export is on. The
 * settings decide the delimiter, the context keys, full export and the charset named in the
 * content type. The access controller only affects record values: hidden context columns stay in
 * the header but their cells are left empty.
 */
package com.taldezo.iam.admin.application.service.user;

import com.taldezo.iam.admin.application.configuration.users.CsvUsersExportConfig;
import com.taldezo.iam.admin.domain.model.user.CsvUsersExportSettings;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.file.FileName;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.google.common.base.Joiner;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Transforms a stream of users into CSV data.
 */
@LogicForConfig(CsvUsersExportConfig.class)
public final class CsvUsersExporter implements UsersExporter {

  private static final String CSV_EXPORT_TYPE = "csv";

  /**
   * Writes dates with their zone offset, such as "+02:00", so exported timestamps keep their zone.
   * FastDateFormat is thread-safe, so one shared static instance is enough.
   */
  private static final FastDateFormat CSV_TIMESTAMP_FORMATTER =
      FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssXXX");

  /**
   * Two base columns plus the fifteen extra headers added in full mode; it must change whenever a
   * full-export column is added or removed.
   */
  private static final int FULL_ADDITIONAL_COLUMNS = 17;

  private static final int DEFAULT_ADDITIONAL_COLUMNS = 2;

  private final CsvUsersExportSettings settings;

  private final AdminappAccessController accessController;

  @Inject
  CsvUsersExporter(CsvUsersExportSettings settings, AdminappAccessController accessController) {
    this.settings = settings;
    this.accessController = accessController;
  }

  @Override
  public String exportType() {
    return CSV_EXPORT_TYPE;
  }

  @Override
  public UsersExportResult exportUsers(Stream<? extends PersistentUser> users) {
    // Only the first character of the configured separator is used. Setting the header here makes
    // the printer write the header row before the first record.
    CSVFormat format =
        CSVFormat.EXCEL.builder()
            .setDelimiter(settings.separationCharacter().charAt(0))
            .setQuoteMode(QuoteMode.ALL)
            .setHeader(headers())
            .get();
    StringBuilder output = new StringBuilder();
    // Closing the printer in try-with-resources flushes everything into the builder before
    // toString is read; an IOException from the printer is rethrown as FailureException.
    try (CSVPrinter printer = new CSVPrinter(output, format)) {
      writeUsersToCsv(printer, users);
    } catch (IOException e) {
      throw new FailureException(e);
    }

    return csvExportResult(output.toString());
  }

  private UsersExportResult csvExportResult(String data) {
    // The timestamp uses the JVM default time zone and has second precision, so two exports in the
    // same second get the same name.
    String dateString = FastDateFormat.getInstance("yyyyMMddHHmmss").format(new Date());
    FileName fileName =
        FileName.builder()
            .elements(List.of("IamUsers", dateString))
            .suffix(".csv")
            .build();

    return new UsersExportResult(
        data, "application/csv;charset=" + settings.charset(), fileName.value());
  }

  private void writeUsersToCsv(CSVPrinter printer, Stream<? extends PersistentUser> users) {
    // The lambda cannot throw checked exceptions, so each IOException is wrapped; the first
    // failure stops the stream, and the caller gets no result.
    users.forEach(
        user -> {
          try {
            printer.printRecord(userData(user));
          } catch (IOException e) {
            throw new FailureException(e);
          }
        });
  }

  /**
   * The list's initial capacity comes from columns(), which matches the final count.
   */
  private String[] headers() {
    List<String> headers = new ArrayList<>(columns());
    headers.add("username");
    headers.add("roles");
    headers.addAll(settings.contextKeys());
    if (settings.fullExport()) {
      headers.add("failedLogins");
      headers.add("totalLogins");
      headers.add("firstLogin");
      headers.add("latestLoginAttempt");
      headers.add("latestSuccessfulLogin");

      headers.add("isLocked");
      headers.add("lockedDate");
      headers.add("lockedReason");

      headers.add("isValid");
      headers.add("validFrom");
      headers.add("validTo");

      headers.add("passwordOrdererd?");
      headers.add("passwordChangeEnforced");
      headers.add("nextEnforcedPasswordChange");
      headers.add("latestPasswordChange");
    }
    return headers.toArray(String[]::new);
  }

  private List<Object> userData(PersistentUser user) {
    // Values must be added in exactly the header order; a missing or extra value shifts every
    // later cell under the wrong header.
    List<Object> data = new ArrayList<>(columns());

    data.add(user.getName());
    // The roles become one cell joined by commas. A null role collection gives an empty cell
    // instead of an exception from the joiner.
    data.add(user.getRoles() == null ? null : format(Joiner.on(",").join(user.getRoles())));

    for (String key : settings.contextKeys()) {
      if (accessController.isContextDataColumnVisible(key)) {
        data.add(format(user.getContextDataValue(key)));
      } else {
        // A null still takes the cell, so later columns stay aligned with their headers.
        data.add(null);
      }
    }

    if (settings.fullExport()) {
      // Only AuthUserBean users carry password data; for any other user the four password cells at
      // the end are empty.
      final AuthUserBean authUser = (user instanceof AuthUserBean) ? (AuthUserBean) user : null;
      // The counters are added unformatted and the printer writes them with toString.
      data.add(user.getFailedLogins());
      data.add(user.getTotalLogins());
      data.add(format(user.getFirstLogin()));
      data.add(format(user.getLatestLoginAttempt()));
      data.add(format(user.getLatestSuccessfulLogin()));

      data.add(format(user.isLocked()));
      // Lock date and reason are written only for locked users, even if an unlocked user still has
      // stale values.
      data.add(user.isLocked() ? format(user.getLockDate()) : null);
      data.add(user.isLocked() ? format(user.getLockReason()) : null);

      data.add(format(user.getUserValidity().isUserEnabled()));
      data.add(format(user.getUserValidity().getUserValidityPeriod().getBeginDate()));
      data.add(format(user.getUserValidity().getUserValidityPeriod().getEndDate()));

      data.add(authUser == null ? null : format(authUser.getOrderPasswordFlag()));
      data.add(authUser == null ? null : format(authUser.isPasswordChangeForced()));
      data.add(authUser == null ? null : format(authUser.getNextEnforcedChangeTimestamp()));
      data.add(authUser == null ? null : format(authUser.getLatestPasswordChangeTimestamp()));
    }
    return data;
  }

  /**
   * Dates become offset timestamps, booleans become TRUE or FALSE, byte arrays become Base64 text,
   * and anything else uses toString. Null stays null, and the printer writes it as an empty cell.
   */
  private static String format(Object obj) {
    if (obj instanceof Date) {
      return CSV_TIMESTAMP_FORMATTER.format((Date) obj);
    } else if (obj instanceof Boolean) {
      return ((Boolean) obj) ? "TRUE" : "FALSE";
    } else if (obj instanceof byte[]) {
      return Base64.encodeBase64String((byte[]) obj);
    } else {
      return obj != null ? obj.toString() : null;
    }
  }

  /**
   * Example: three context keys give 3 + 2 = 5 columns normally, or 3 + 17 = 20 with full export.
   */
  private int columns() {
    return settings.contextKeys().size() + additionalColumns();
  }

  private int additionalColumns() {
    return settings.fullExport() ? FULL_ADDITIONAL_COLUMNS : DEFAULT_ADDITIONAL_COLUMNS;
  }
}
