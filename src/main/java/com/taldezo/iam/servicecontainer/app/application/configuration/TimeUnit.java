/*
 * Holds an immutable pair of a numeric time and a unit label; toString renders time 5 with unit
 * "seconds" as "5 seconds".
 */
package com.taldezo.iam.servicecontainer.app.application.configuration;

/**
 * Represents a time value together with the corresponding unit.
 */
public class TimeUnit {
	private final long time;
	private final String unit;
	
	public TimeUnit (long newTime, String newUnit) {
		time = newTime;
		unit = newUnit;
	}
	
	public long getTime() {
		return time;
	}
	
	public String getUnit() {
		return unit;
	}
	
	@Override
	public String toString() {
		// A time of -1 means no value, so it prints "none" instead of "-1" plus the unit.
		if (time == -1) {
			return "none";
		}
		return time + " " + unit;
	}
	
}
