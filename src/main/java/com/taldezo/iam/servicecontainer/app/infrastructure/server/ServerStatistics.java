package com.taldezo.iam.servicecontainer.app.infrastructure.server;

import com.taldezo.iam.servicecontainer.app.application.configuration.Server;

import java.io.StringWriter;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * In this class, different statistics information like Memory consumption and server uptime can be queried.
 * 
 */
public final class ServerStatistics {

    // constants
    private static final long SECONDS_IN_A_MINUTE = 60;
    /**
     * Unit factors used to split the uptime into days, hours, minutes, seconds and milliseconds.
     */
    private static final long MINUTES_IN_AN_HOUR = 60;
    private static final long HOURS_IN_A_DAY = 24;

    // variables
    private static Runtime runtime = Runtime.getRuntime();

    // constructor
    private ServerStatistics() {
        // default constructor (for static class)
    }

    // static methods

    /**
     * Returns the uptime of the application server as a formatted String.
     * 
     * @return the Server's uptime as a formatted String.
     */
    public static String getServerUptimeString(Server server) {
        // Example: 90061001 ms is rendered as "1d 1h 1mins 1s 1ms".
        long uptime = server.getServerUptimeMillis();

        long millis = uptime % 1000;
        uptime = uptime / 1000;
        long secs = uptime % SECONDS_IN_A_MINUTE;
        uptime = uptime / SECONDS_IN_A_MINUTE;
        long mins = uptime % MINUTES_IN_AN_HOUR;
        uptime = uptime / MINUTES_IN_AN_HOUR;
        long hours = uptime % HOURS_IN_A_DAY;
        uptime = uptime / HOURS_IN_A_DAY;
        // Days are not split further, so long uptimes show a large day count.
        long days = uptime;

        return days + "d " + hours + "h " + mins + "mins " + secs + "s " + millis + "ms";
    }

    /**
     * Returns the total memory of the Java Virtual Machine.
     * 
     * @return the total memory of the JVM in Bytes.
     */
    private static long getTotalMemory() {
        return runtime.totalMemory();
    }

    /**
     * Returns the total memory of the Java Virtual Machine.
     * 
     * @return the total memory of the JVM as a formatted human readable String.
     */
    public static String getTotalMemoryString() {
        return getHumanReadableByteAmount(getTotalMemory());
    }

    /**
     * Returns the free memory of the Java Virtual Machine.
     * 
     * @return the free memory of the JVM in Bytes.
     */
    private static long getFreeMemory() {
        return runtime.freeMemory();
    }

    /**
     * Returns the free memory of the Java Virtual Machine.
     * 
     * @return the free memory of the JVM as a formatted human readable String.
     */
    public static String getFreeMemoryString() {
        return getHumanReadableByteAmount(getFreeMemory());
    }

    /**
     * Returns the memory which is currently used by the Java Virtual Machine.
     * 
     * @return the memory which is currently used by the JVM in Bytes.
     */
    private static long getUsedMemory() {
        // The two calls are not atomic, so the result can differ slightly from a single snapshot.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * Returns the memory which is currently used by the Java Virtual Machine.
     * 
     * @return the memory which is currently used by the JVM as a formatted human readable String.
     */
    public static String getUsedMemoryString() {
        return getHumanReadableByteAmount(getUsedMemory());
    }

    /**
     * Formats a bytes amount which has been determined by the system in a human readable way amount which has been
     * determined by the system.
     * 
     * @param bytes
     *            a byte amount amount which has been determined by the system.
     * @return a human readable amount which has been determined by the system (in Bytes, KB, MB, or GB).
     */
    private static String getHumanReadableByteAmount(long bytes) {
        StringBuilder sb = new StringBuilder();
        // Each unit is used up to 4 of the next unit. For example, 4095 shows as Bytes, 4096 as 4
        // KB, and 5000000 as 5 MB after rounding.
        if (bytes < 4096) {
            sb.append(Long.toString(bytes));
            appendSpaces(sb);
            return sb.append(" Bytes").toString();
        } else if (bytes < 4194304) { // smaller than 4 MB
            sb.append(Long.toString(Math.round(bytes / 1024.0)));
            appendSpaces(sb);
            return sb.append(" KB").toString();
        } else if (bytes < 4294967296L) { // smaller than 4 GB
            sb.append(Long.toString(Math.round(bytes / 1048576.0)));
            appendSpaces(sb);
            return sb.append(" MB").toString();
        }
        // Anything of 4 GB or more is shown in GB, with no larger unit.
        sb.append(Long.toString(Math.round(bytes / 1073741824.0)));
        appendSpaces(sb);
        return sb.append(" GB").toString();
    }

    /**
     * Pads the number to at least 4 characters so the units line up. The builder holds only the
     * number at this point.
     */
    private static void appendSpaces(StringBuilder sb) {
        while (sb.length() < 4) {
            sb.append(' ');
        }
    }

    /**
     * Prints out basic statistics for the server.
     * 
     * @param sw
     *            the StringWriter to write the information to
     * @param server
     *            the Server to print the information about
     */
    public static void printStatistics(Server server, StringWriter sw) {
        sw.write("SERVER STATISTICS" + System.lineSeparator());
        sw.write("" + System.lineSeparator());
        sw.write("  Current Time            : " + (new Date()) + System.lineSeparator());
        sw.write("  Server Uptime           : " + getServerUptimeString(server) + System.lineSeparator());
        sw.write("  Loaded Services         : " + server.getNumberOfLoadedServices() + System.lineSeparator());
        sw.write("  Running Services        : " + server.getNumberOfRunningServices() + System.lineSeparator());
        sw.write("  Total Memory            : " + getTotalMemoryString() + System.lineSeparator());
        sw.write("  Used Memory             : " + getUsedMemoryString() + System.lineSeparator());
        sw.write("  Free Memory             : " + getFreeMemoryString() + System.lineSeparator());
        sw.write("" + System.lineSeparator());
        sw.write("  Total Number of Threads : " + server.getNumberOfThreads() + System.lineSeparator());
        sw.write("  Number of idle Threads  : " + server.getNumberOfSleepingThreads() + System.lineSeparator());
        sw.write("  Number of busy Threads  : " + server.getNumberOfWorkingThreads() + System.lineSeparator());
        sw.write("" + System.lineSeparator());
    }

    /**
     * Prints out detailed thread information.
     * 
     * @param sw
     *            the StringWriter to write the information to
     */
    public static void printThreadInformation(StringWriter sw) {
        sw.write(" THREAD INFORMATION" + System.lineSeparator());
        // A snapshot of the live threads at this moment. The map's iteration order is not
        // specified.
        Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> e : stackTraces.entrySet()) {
            Thread t = e.getKey();
            if (t != null) {
                sw.write("   ----------------------------------------------------------------------------" + System.lineSeparator());
                sw.write("   Thread Name     : " + t.getName() + System.lineSeparator());
                sw.write("   Thread Id       : " + t.threadId() + System.lineSeparator());
                sw.write("   Thread State    : " + t.getState() + System.lineSeparator());
                sw.write("   Thread Priority : " + t.getPriority() + System.lineSeparator());
                sw.write("   Thread alive ?  : " + t.isAlive() + System.lineSeparator());
                sw.write("   Daemon Thread ? : " + t.isDaemon() + System.lineSeparator());
                sw.write("   Interrupted ?   : " + t.isInterrupted() + System.lineSeparator());
                StackTraceElement[] st = e.getValue();
                // The first frame goes on the label line, and each later frame is indented beneath
                // it. Threads with no frames print no trace.
                if (st != null && st.length != 0) {
                    sw.write("   Stack Trace     :" + st[0].toString() + System.lineSeparator());
                    for (int i = 1; i < st.length; i++) {
                        sw.write("                    " + st[i].toString() + System.lineSeparator());
                    }
                }
            }
        }
    }

    /**
     * Prints out all system properties, sorted by the property key.
     * 
     * @param sw
     *            the StringWriter to write the information to
     */
    public static void printSystemProperties(StringWriter sw) {
        sw.write(" SYSTEM PROPERTIES (sorted by key)");
        Properties p = System.getProperties();
        // stringPropertyNames includes only entries whose key and value are both Strings. Keys are
        // sorted lexicographically.
        p.stringPropertyNames().stream()
                .sorted()
                .forEach(key -> sw.write("   " + key + " = " + p.getProperty(key)));
    }

}
