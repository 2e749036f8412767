/*
 * Turns the configured interval and first-run strings into milliseconds and tells a polling
 * scheduler when a task should next run. validateConfiguration checks the raw strings with the
 * same parsers before activation. Whenever the configuration hash changes, afterConfigActivation
 * parses them into intervalMillis and firstTimePropertyMillis, stops a running task and clears the
 * schedule. computeNextExecutionDate fixes the first run time on its first call and afterwards
 * returns the next slot on a grid of intervals anchored there, while setStarted records each run.
 * Both share the dates guarded by executionDatesLock, and getTask fetches the task logic lazily
 * and drops it on every configuration change.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.config.properties.ConfigHashCodeBuilder;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.google.common.annotations.VisibleForTesting;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains the data necessary to track/decide when a {@link Task} should be executed.
 */
@FieldDefaults(makeFinal = false, level = AccessLevel.PRIVATE)
@Plugin(description = "Defines scheduling information about a task.")
@NoArgsConstructor
public final class TaskSchedule {

  /** Format of the first execution time returned by getFirstTimeString(). */
  private static final DateTimeFormatter TASK_SCHEDULER_DATE_FORMAT =
      DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
  // the value -1 is used both for an interval of "never" and for "no execution time set"

  // sets the interval to never
  static final long INTERVAL_NEVER = -1L;

  // no execution time set
  static final long EXECUTE_NEVER = -1L;

  // no first time configured, start when the service is started
  static final int START_TIME_NONE = -1;

  // no first time configured, start after the specified interval
  static final int START_TIME_AFTER_INTERVAL = -2;

  static final long HOURS_PER_DAY = 24L;
  static final long MINUTES_PER_HOUR = 60L;
  static final long SECONDS_PER_MINUTE = 60L;
  static final long MILLIS_PER_SECOND = 1000L;
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is used both to parse "n days" and to push a first run
   * that has already passed today to the next day.
   */
  static final long MILLIS_PER_DAY = HOURS_PER_DAY * MINUTES_PER_HOUR * SECONDS_PER_MINUTE * MILLIS_PER_SECOND;

  /**
   * Required. Its getLogic() supplies the runnable Task that getTask caches.
   */
  @PluginProperty(description = "The task to execute.",
      optional = false)
  private TaskConfig task;

  /**
   * Kept as the raw text. afterConfigActivation parses it into intervalMillis, and
   * validateConfiguration rejects it earlier if parsing fails.
   */
  @StringProperty(
      description =
          "The time between two executions of the task. The interval can be specified in one of the following formats "
              + "(where n is a positive integer: n days, n hours, n minutes, n seconds, never)",
      optional = false,
      suggestedValues = {"never","10 seconds",
          "20 seconds",
          "30 seconds",
          "1 minute",
          "2 minutes",
          "5 minutes",
          "10 minutes",
          "15 minutes",
          "20 minutes",
          "30 minutes",
          "45 minutes",
          "1 hour",
          "2 hours",
          "3 hours",
          "4 hours",
          "5 hours",
          "6 hours",
          "8 hours",
          "10 hours",
          "12 hours",
          "1 day",
          "2 days",
          "3 days",
          "4 days",
          "5 days",
          "6 days",
          "7 days",
          "10 days",
          "14 days",
          "20 days",
          "30 days",
          "60 days",
          "90 days"})
  private String interval;

  /**
   * Key for reading the raw interval in the static validator, where no instance fields are
   * available yet.
   */
  private static final String INTERVAL_PROPERTY = "interval";

  /**
   * Blank maps to START_TIME_NONE, "after-interval" to START_TIME_AFTER_INTERVAL, and anything
   * else must parse as hh:mm:ss.
   */
  @StringProperty(
      description = "The time of the first execution of the task in the form hh:mm:ss " + "(e.g. 14:48:56). "
          + "Leave this value empty to execute the task the first time when the scheduler service is started. "
          + "Set it to <i>after-interval</i> to execute the task for the first time after waiting as specified "
          + "in <i>interval</i> after the service has been started.",
      optional = true, exampleValues = {"11:48:56", "after-interval" })
  private String firstTime;

  private static final String FIRST_TIME_PROPERTY = "firstTime";

  @StringProperty(description =
      "A task name that is used in log statements and in the service console. It helps identifying the task. "
          + "Do not use very long names.", optional = false, exampleValues = {
          "Task 1", "Example Task"})
  private String name;

  public static final String NAME_PROPERTY = "name";

  /**
   * Null until the first successful activation. It is compared with a fresh hash so that an
   * unchanged reactivation keeps the parsed values, the running task and the fixed first execution
   * time.
   */
  private Integer configHash;

  /**
   * Parsed interval in ms, or INTERVAL_NEVER, in which case computeNextExecutionDate always
   * returns EXECUTE_NEVER.
   */
  private long intervalMillis;

  /** First time when the task should run after midnight.
   * -1 (START_TIME_NONE) means start when the service is started
   * -2 (START_TIME_AFTER_INTERVAL) means start after waiting as specified in <i>interval</i>. */
  private long firstTimePropertyMillis;

  /** First time when the task should run any time.
   * If still -1, firstTimePropertyMillis will be used, otherwise this time is already finalized. */
  private long realFirstExecutionTimeMillis = EXECUTE_NEVER;

  /** Any access to the latest/next execution date, as well as the setStarted() method need to be reentrant and
   * thread-safe. */
  private final Object executionDatesLock = new Object();

  /**
   * Wall-clock time of the latest setStarted call. It is EXECUTE_NEVER before any start and after
   * a configuration change.
   */
  private long latestExecutionStartDate = EXECUTE_NEVER;

  /**
   * Empty until getTask first asks the task config for its logic, and emptied again whenever the
   * configuration changes.
   */
  private Optional<Task> taskLogic = Optional.empty();

  /**
   * Reads the effective values and runs them through the same parsers as activation, turning a
   * NumberFormatException into a PropertyConstraintViolationException for that property. A blank
   * firstTime is skipped because it means "start when the service starts".
   */
  @ConfigurationValidator
  static void validateConfiguration(final PluginConfiguration config,
                                    final ConfigurationEnvironment env,
                                    final ConfigurationContext context,
                                    final Environment validationEnvironment) throws ConfigurationException {

    String intervalString;

    intervalString = StringPropertyValueReader.effectiveStringConfigValue(config, INTERVAL_PROPERTY, env, context);
    try {
      intervalStringToIntervalMillis(intervalString);
    } catch (NumberFormatException e) {
      throw new PropertyConstraintViolationException(INTERVAL_PROPERTY, config, env, context,
          "The value \"" + intervalString + "\" is not a valid interval.", e);
    }

    String firstTimeString;

    firstTimeString = StringPropertyValueReader.effectiveStringConfigValue(config, FIRST_TIME_PROPERTY, env, context);
    if (StringUtils.isNotBlank(firstTimeString)) {
      try {
        firstStartStringToMillisAfterMidnight(firstTimeString);
      } catch (NumberFormatException e) {
        throw new PropertyConstraintViolationException(FIRST_TIME_PROPERTY, config, env, context,
            "The value \"" + firstTimeString + "\" is not a valid interval.", e);
      }
    }
  }

  /**
   * Creates a new instance of {@code TaskSchedule}
   *
   * @param task     the task to be ran
   * @param interval the execute interval between times the task is ran
   * @param firstTime the time the task should first be ran
   * @param name     the name of the task for identification in the logs and admin messages
   */
  @Builder
  private TaskSchedule(final TaskConfig task,
                       final String interval,
                       final String firstTime,
                       final String name) {
    this.task = task;
    this.interval = interval;
    this.firstTime = firstTime;
    this.name = name;

  }

  /**
   * Both dates are cleared together, so the next computeNextExecutionDate recomputes the first run
   * from firstTimePropertyMillis instead of the old anchor.
   */
  private void resetFirstExecutionDate() {
    synchronized (executionDatesLock) {
      latestExecutionStartDate = EXECUTE_NEVER;
      realFirstExecutionTimeMillis = EXECUTE_NEVER;
    }
  }

  /**
   * Called after the configuration has been activated. Recomputes the schedule if the configuration changed.
   *
   * @throws InitializeException when the configuration is invalid
   */
  @AfterConfigActivation
  void afterConfigActivation()
      throws InitializeException {
    // The hash of the current state decides below whether any parsing or resetting is needed.
    final int newConfigHash = ConfigHashCodeBuilder.reflectionHashCodeUncached(this);

    // A null configHash means this is the first activation, so parsing always happens then.
    if (configHash == null || configHash != newConfigHash) {

      try {
        this.intervalMillis = intervalStringToIntervalMillis(interval);
      } catch (NumberFormatException e) {
        throw new InitializeException("The value \"" + interval + "\" is not a valid interval.", e);
      }

      if (StringUtils.isBlank(firstTime)) {
        this.firstTimePropertyMillis = START_TIME_NONE;
      } else {
        try {
          this.firstTimePropertyMillis = firstStartStringToMillisAfterMidnight(firstTime);
        } catch (NumberFormatException e) {
          throw new InitializeException("The value \"" + firstTime + "\" is not time.", e);
        }
      }

      // terminate any running tasks
      if (taskLogic.isPresent() && taskLogic.get().isRunning()) {
        // This only requests a stop. The old task object is then dropped, so getTask builds fresh
        // logic from the current task config.
        taskLogic.get().pleaseStop();
      }

      // Stored only after both strings parsed. A failed activation throws before this point, so
      // the next activation retries the parse.
      configHash = newConfigHash;

      taskLogic = Optional.empty();

      // Without this reset, a changed firstTime or interval would keep using the first execution
      // time fixed under the old configuration.
      resetFirstExecutionDate();
    }
  }

  /**
   * Only asks a running task to stop. The parsed schedule and dates stay as they are.
   */
  @BeforePluginDeactivation
  void deactivate() {
    if (taskLogic.isPresent() && taskLogic.get().isRunning()) {
      taskLogic.get().pleaseStop();
    }
  }

  /**
   * Returns "-" until a first execution time is fixed by computeNextExecutionDate or setStarted.
   * Otherwise it formats that time in the JVM's default zone as dd.MM.yyyy HH:mm:ss.
   */
  public String getFirstTimeString() {
    if (realFirstExecutionTimeMillis == EXECUTE_NEVER) {
      return "-";
    }

    final Instant firstStartTime = Instant.ofEpochMilli(realFirstExecutionTimeMillis);

    return ZonedDateTime.ofInstant(firstStartTime, ZoneId.systemDefault()).format(TASK_SCHEDULER_DATE_FORMAT);
  }

  /**
   * Picks the largest unit that divides the interval evenly. For example, 90 minutes = 5,400,000
   * ms gives 5400 s; 5400 % 86400 and 5400 % 3600 are both non-zero, but 5400 % 60 == 0, so the
   * result is (90, "minutes"). A count of 1 gets the singular unit, and "never" yields (-1, "").
   */
  public TimeUnit getInterval() {
    if (intervalMillis == INTERVAL_NEVER) {
      return new TimeUnit(INTERVAL_NEVER, "");
    }

    // Integer division drops any sub-second remainder. Parsed intervals are always whole seconds.
    long tmp = intervalMillis / MILLIS_PER_SECOND;

    if (tmp % (SECONDS_PER_MINUTE * MINUTES_PER_HOUR * HOURS_PER_DAY) == 0) {
      // days
      final long days = tmp / (SECONDS_PER_MINUTE * MINUTES_PER_HOUR * HOURS_PER_DAY);
      return days == 1 ? new TimeUnit(days, "day") : new TimeUnit(days, "days");
    }

    if (tmp % (SECONDS_PER_MINUTE * MINUTES_PER_HOUR) == 0) {
      // hours
      final long hours = tmp / (SECONDS_PER_MINUTE * MINUTES_PER_HOUR);
      return hours == 1 ? new TimeUnit(hours, "hour") : new TimeUnit(hours, "hours");
    }

    if (tmp % SECONDS_PER_MINUTE == 0) {
      // minutes
      final long minutes = tmp / SECONDS_PER_MINUTE;
      return minutes == 1 ? new TimeUnit(minutes, "minute") : new TimeUnit(minutes, "minutes");
    }

    // seconds
    return tmp == 1 ? new TimeUnit(tmp, "second") : new TimeUnit(tmp, "seconds");
  }

  /**
   * Returns the epoch millis of the next run at or after checkIntervalStart, or EXECUTE_NEVER. The
   * first call fixes realFirstExecutionTimeMillis, and later calls only step forward from that
   * anchor without changing it.
   */
  public long computeNextExecutionDate(final long checkIntervalStart) {
    synchronized (executionDatesLock) {
      if (intervalMillis == INTERVAL_NEVER) {
        return EXECUTE_NEVER;
      }

      // compute first execution
      if (realFirstExecutionTimeMillis == EXECUTE_NEVER) {
        long nextStartTime;

        // The cast loses nothing: parsed times are at most 86,399,000 ms, well inside int range,
        // and the negative markers -1 and -2 match the case constants.
        switch ((int) firstTimePropertyMillis) {
          case START_TIME_AFTER_INTERVAL:
            nextStartTime = checkIntervalStart + intervalMillis;
            break;

          case START_TIME_NONE:
            nextStartTime = checkIntervalStart;
            break;
          default:
            // For example, with firstTime 14:48:56 (53,336,000 ms) and a check at 15:00, midnight
            // + 53,336,000 lies before the check. The run therefore moves to the same time on the
            // next day.
            nextStartTime = getMidnightMillis(checkIntervalStart) + firstTimePropertyMillis;
            nextStartTime = nextStartTime >= checkIntervalStart ? nextStartTime :
                nextStartTime + MILLIS_PER_DAY;
            break;

        }

        // Fixing the anchor here means later checks step by whole intervals from this time rather
        // than from each check time.
        realFirstExecutionTimeMillis = nextStartTime;
        return realFirstExecutionTimeMillis;
      }

      // For example, with the first run at 1000, an interval of 600 and a check at 2500: 1500 ms
      // have passed, ceil(1500 / 600) = 3, so the result is 1000 + 1800 = 2800. A check exactly on
      // a slot, such as 2200, returns that slot itself.
      if (realFirstExecutionTimeMillis < checkIntervalStart) {
        // already some execution missed (which might be the first). Adjust by multiple of the interval
        // time since the first one
        final long timeSinceFirstExecution = checkIntervalStart - realFirstExecutionTimeMillis;
        final int intervalSteps = (int) Math.ceil((double) timeSinceFirstExecution / (double) intervalMillis);

        return realFirstExecutionTimeMillis + intervalSteps * intervalMillis;
      }

      // The first run still lies in the future, so it is returned unchanged.
      return realFirstExecutionTimeMillis;
    }
  }

  /**
   * If the task is started before any first run was computed, this start time becomes the anchor
   * for all later interval steps.
   */
  public void setStarted() {
    synchronized (executionDatesLock) {
      latestExecutionStartDate = System.currentTimeMillis();

      if (realFirstExecutionTimeMillis == EXECUTE_NEVER) {
        // mark the first execution time if still not set
        realFirstExecutionTimeMillis = latestExecutionStartDate;
      }
    }
  }

  /**
   * Read under the same lock as the writers so a caller sees a value consistent with setStarted
   * and the reset.
   */
  public long getLatestExecutionStartDate() {
    synchronized (executionDatesLock) {
      return latestExecutionStartDate;
    }
  }

  /**
   * Goes through getTask, so the first call creates and caches the task logic.
   */
  public boolean isRunning() {
    return getTask().isRunning();
  }

  /**
   * Start of the given day according to a default Calendar, that is, in the JVM's default time
   * zone.
   */
  private static long getMidnightMillis(final long dateMillis) {
    final Calendar cal = Calendar.getInstance();

    cal.setTimeInMillis(dateMillis);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);

    return cal.getTimeInMillis();
  }

  /**
   * The unit is matched on the trimmed text, and the number is whatever precedes the first
   * occurrence of the unit word. For example, "2 hours" gives indexOf("hour") = 2, then "2", then
   * 7,200,000 ms. Only "never" is case-insensitive. A zero or negative count, a non-numeric prefix
   * or an unknown unit all end in NumberFormatException.
   */
  private static long intervalStringToIntervalMillis(final String taskIntervalString) throws NumberFormatException {
    // interval format: n days, n hours, n min, n sec, never

    if (taskIntervalString.trim().equalsIgnoreCase("never")) {
      return INTERVAL_NEVER;
    }

    if (taskIntervalString.trim().endsWith("days") || taskIntervalString.trim().endsWith("day")) {
      final int dayPos = taskIntervalString.indexOf("day");
      final String numStr = taskIntervalString.substring(0, dayPos).trim();
      final long num = Long.parseLong(numStr);
      // Zero is rejected too, so every accepted interval is at least one unit long.
      if (num > 0) {
        return num * MILLIS_PER_DAY;
      } else {
        throw new NumberFormatException("negative interval");
      }
    }

    if (taskIntervalString.trim().endsWith("hours") || taskIntervalString.trim().endsWith("hour")) {
      final int hourPos = taskIntervalString.indexOf("hour");
      final String numStr = taskIntervalString.substring(0, hourPos).trim();
      final long num = Long.parseLong(numStr);
      if (num > 0) {
        return num * MINUTES_PER_HOUR * SECONDS_PER_MINUTE * MILLIS_PER_SECOND;
      } else {
        throw new NumberFormatException("negative interval");
      }
    }

    if (taskIntervalString.trim().endsWith("minutes")
        || taskIntervalString.trim().endsWith("minute")
        || taskIntervalString.trim().endsWith("min")
        || taskIntervalString.trim().endsWith("mins")) {
      // All four suffixes contain "min", so one indexOf finds the number's end for each spelling,
      // such as "5 mins" or "5 minutes".
      final int minPos = taskIntervalString.indexOf("min");
      final String numStr = taskIntervalString.substring(0, minPos).trim();
      final long num = Long.parseLong(numStr);
      if (num > 0) {
        return num * SECONDS_PER_MINUTE * MILLIS_PER_SECOND;
      } else {
        throw new NumberFormatException("negative interval");
      }
    }

    if (taskIntervalString.trim().endsWith("seconds")
        || taskIntervalString.trim().endsWith("second")
        || taskIntervalString.trim().endsWith("sec")
        || taskIntervalString.trim().endsWith("secs")) {
      final int secPos = taskIntervalString.indexOf("sec");
      final String numStr = taskIntervalString.substring(0, secPos).trim();
      final long num = Long.parseLong(numStr);
      if (num > 0) {
        return num * MILLIS_PER_SECOND; // ms
      } else {
        throw new NumberFormatException("negative interval");
      }
    }

    throw new NumberFormatException("unknown interval format");
  }

  /**
   * Parses a String of the format hh:mm:ss and validates it.
   *
   * @param firstStartString the input String from the config
   * @return the number of milliseconds after midnight this string represents
   * @throws NumberFormatException when any validation/parsing error occurs
   */
  private static long firstStartStringToMillisAfterMidnight(final String firstStartString)
      throws NumberFormatException {

    // Callers already skip blank input, but this keeps a blank value mapped to "start at service
    // start" if it does get here.
    if (StringUtils.isBlank(firstStartString)) {
      return START_TIME_NONE;
    }

    // Lower-casing lets "After-Interval" and similar spellings match the three accepted forms
    // below.
    final String input = firstStartString.trim().toLowerCase(Locale.ENGLISH);

    if ("after-interval".equals(input) || "afterinterval".equals(input) || "after_interval".equals(input)) {
      return START_TIME_AFTER_INTERVAL;
    }

    // Only the digit pairs at positions 0-1, 3-4 and 6-7 are parsed. A shorter value such as
    // "9:00:00" fails here, before any parsing.
    if (input.length() != 8) {
      throw new NumberFormatException("Invalid format. Expecting hh:mm:ss");
    }

    final long hours = Long.parseLong(input.substring(0, 2));

    if (hours < 0 || hours >= HOURS_PER_DAY) {
      throw new NumberFormatException("Invalid hours: 0..23 allowed.");
    }

    final long mins = Long.parseLong(input.substring(3, 5));

    if (mins < 0 || mins >= MINUTES_PER_HOUR) {
      throw new NumberFormatException("Invalid minutes: 0..59 allowed.");
    }

    final long secs = Long.parseLong(input.substring(6, 8));

    if (secs < 0 || secs >= SECONDS_PER_MINUTE) {
      throw new NumberFormatException("Invalid seconds: 0..59 allowed.");
    }

    // For example, 14:48:56 gives 14 * 3,600,000 + 48 * 60,000 + 56 * 1000 = 53,336,000 ms after
    // midnight.
    return hours * MINUTES_PER_HOUR * SECONDS_PER_MINUTE * MILLIS_PER_SECOND +
        mins * SECONDS_PER_MINUTE * MILLIS_PER_SECOND + secs * MILLIS_PER_SECOND;
  }

  /**
   * "-" stands in for a blank name in logs and the console.
   */
  public String getTaskName(){
    return StringUtils.isBlank(name) ? "-" : name;
  }

  /**
   * This hook and the two setters below let tests set the parsed values directly, bypassing the
   * string parsing done in afterConfigActivation.
   */
  @VisibleForTesting
  void setIntervalMillis(final long newIntervalMillis) {
    this.intervalMillis = newIntervalMillis;
  }

  @VisibleForTesting
  void setFirstTimePropertyMillis(final long firstTimePropertyMillis) {
    this.firstTimePropertyMillis = firstTimePropertyMillis;
  }

  @VisibleForTesting
  void setRealFirstExecutionTimeMillis(final long realFirstExecutionTimeMillis) {
    this.realFirstExecutionTimeMillis = realFirstExecutionTimeMillis;
  }

  public TaskConfig getTaskConfig() {
    return task;
  }

  /**
   * The logic is created once per configuration. afterConfigActivation empties taskLogic, so the
   * next call fetches new logic from the current task config.
   */
  public Task getTask() {
    if (taskLogic.isEmpty()) {
      taskLogic = Optional.of(task.getLogic());
    }

    return taskLogic.get();
  }

}
