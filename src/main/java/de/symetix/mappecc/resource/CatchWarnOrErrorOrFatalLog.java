/*
 * Wraps a commons-logging Log: level checks and trace, debug and info calls go to the wrapped log,
 * while warn, error and fatal calls are not forwarded but only remembered as the latest message
 * and cause. Afterwards a caller can turn the remembered entry into a RuntimeException or clear
 * it.
 */
package de.symetix.mappecc.resource;

import org.apache.commons.logging.Log;

/**
 * Log wrapper that stores warnings, errors and fatals in fields
 * instead of logging them, so they can be rethrown or reset later.
 * All other levels are passed to the original log.
 *
 */
public class CatchWarnOrErrorOrFatalLog implements Log {

	/**
	 * Only the most recent entry is kept; each warn, error or fatal call overwrites both fields.
	 */
	private Throwable lastWarnOrErrorOrFatalCause;
	private Object lastWarnOrErrorOrFatalMessage;
	private Log original;
	
	public CatchWarnOrErrorOrFatalLog(Log original) {
		this.original = original;
	}
	
	/**
	 * Does nothing when no message is stored, so a warn or error logged with a null message leaves
	 * nothing to throw; the stored cause may be null.
	 */
	public void throwLastWarnOrErrorOrFatalAsRuntimeException() throws RuntimeException {
		if ( lastWarnOrErrorOrFatalMessage != null ) {
			throw new RuntimeException(lastWarnOrErrorOrFatalMessage.toString(), lastWarnOrErrorOrFatalCause);
		}
	}
	
	/**
	 * Clear the entry before a new run so the throw method reports only messages logged after this
	 * call.
	 */
	public void resetLastWarnOrErrorOrFatal() {
		lastWarnOrErrorOrFatalMessage = null;
		lastWarnOrErrorOrFatalCause = null;
	}
	
	@Override
	public boolean isDebugEnabled() {
		return original.isDebugEnabled();
	}

	@Override
	public boolean isErrorEnabled() {
		return original.isErrorEnabled();
	}

	@Override
	public boolean isFatalEnabled() {
		return original.isFatalEnabled();
	}

	@Override
	public boolean isInfoEnabled() {
		return original.isInfoEnabled();
	}

	@Override
	public boolean isTraceEnabled() {
		return original.isTraceEnabled();
	}

	@Override
	public boolean isWarnEnabled() {
		return original.isWarnEnabled();
	}

	@Override
	public void trace(Object message) {
		original.trace(message);
	}

	@Override
	public void trace(Object message, Throwable t) {
		original.trace(message, t);
	}

	@Override
	public void debug(Object message) {
		original.debug(message);
	}

	@Override
	public void debug(Object message, Throwable t) {
		original.debug(message, t);
	}

	@Override
	public void info(Object message) {
		original.info(message);
	}

	@Override
	public void info(Object message, Throwable t) {
		original.info(message, t);
	}

	/**
	 * The one-argument forms reset the cause to null, so a throwable from an earlier call is never
	 * paired with this message.
	 */
	@Override
	public void warn(Object message) {
		lastWarnOrErrorOrFatalMessage = message;
		lastWarnOrErrorOrFatalCause = null;
	}

	@Override
	public void warn(Object message, Throwable t) {
		lastWarnOrErrorOrFatalMessage = message;
		lastWarnOrErrorOrFatalCause = t;
	}

	@Override
	public void error(Object message) {
		lastWarnOrErrorOrFatalMessage = message;
		lastWarnOrErrorOrFatalCause = null;
	}

	@Override
	public void error(Object message, Throwable t) {
		lastWarnOrErrorOrFatalMessage = message;
		lastWarnOrErrorOrFatalCause = t;
	}

	@Override
	public void fatal(Object message) {
		lastWarnOrErrorOrFatalMessage = message;
		lastWarnOrErrorOrFatalCause = null;
	}

	@Override
	public void fatal(Object message, Throwable t) {
		lastWarnOrErrorOrFatalMessage = message;
		lastWarnOrErrorOrFatalCause = t;
	}

}
