/*
 * Access-log valve that prints each finished log line to standard output instead of writing a
 * file. Formatting is inherited from FormattingAccessLogValve, which hands each completed line to
 * log(CharArrayWriter). Start and stop only change the lifecycle state, so no file is opened or
 * closed. Every getter and setter for file settings, both rotate methods and open throw
 * AssertionError, so any attempt to configure or use file handling on this valve fails at once.
 */
package com.taldezo.iam.application.webserver.infrastructure.valve;

import com.taldezo.iam.application.parameters.domain.model.LogFormat;

import java.io.CharArrayWriter;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;

/**
 * Writes the access-log to the console.
 * <p>
 * The file related methods of the parent valve are not supported and throw an {@link AssertionError}.
 */
public class ConsoleAccessLogValve extends FormattingAccessLogValve {

	/**
	 * Shared message for every unsupported file operation below.
	 */
	private static final String NOT_IMPLEMENTED = "Console Access Log Valve should never call this method.";

	public ConsoleAccessLogValve(LogFormat formatterType) {
		super(formatterType);
	}

	@Override
	public void log(CharArrayWriter message) {
		// println adds a line separator after each entry; System.out does its own buffering and
		// flushing.
		System.out.println(message.toString());
	}

	/**
	 * Overridden so the parent's periodic file work does not run.
	 */
	@Override
	public void backgroundProcess() {
		// There is no background file process in console logging.
	}

	@Override
	protected synchronized void startInternal() throws LifecycleException {
		// The parent startInternal is not called, so AccessLogValve never opens its log file;
		// STARTING counts as available, so structured logging passes its state check from here on.
		setState(LifecycleState.STARTING);
	}

	@Override
	protected synchronized void stopInternal() throws LifecycleException {
		// STOPPING is not an available state, so structured logging checks reject requests after
		// this point.
		setState(LifecycleState.STOPPING);
	}

	@Override
	public int getMaxDays() {
		// Each of the following file-related accessors throws instead of returning a default
		// value, so a misconfigured console valve is noticed right away.
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public void setMaxDays(int maxDays) {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public String getDirectory() {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public void setDirectory(String directory) {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public boolean isCheckExists() {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public void setCheckExists(boolean checkExists) {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public String getPrefix() {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public void setPrefix(String prefix) {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public boolean isRotatable() {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public void setRotatable(boolean rotatable) {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public boolean isRenameOnRotate() {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public void setRenameOnRotate(boolean renameOnRotate) {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public boolean isBuffered() {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public void setBuffered(boolean buffered) {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public String getSuffix() {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public void setSuffix(String suffix) {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public String getFileDateFormat() {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public void setFileDateFormat(String fileDateFormat) {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public String getEncoding() {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public void setEncoding(String encoding) {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public void rotate() {
		// Rotation has no meaning without a file and is rejected just like the file settings.
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public boolean rotate(String newFileName) {
		throw new AssertionError(NOT_IMPLEMENTED);
	}

	@Override
	public void open() {
		// Opening a log file is rejected as well.
		throw new AssertionError(NOT_IMPLEMENTED);
	}
}
