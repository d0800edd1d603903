/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.util;

/**	The exit code of a command and the time its wait counted from.
 */
public class ProcessResult {
	private final int exitCode;
	private final long time;

	public ProcessResult(int exitCode, long time) {
		this.exitCode = exitCode;
		this.time = time;
	}

	public int getExitCode() {
		return exitCode;
	}

	public long getTime() {
		return time;
	}
}
