/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.util;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**	Runs external commands.
 */
public class ProcessUtil {
	/**	Runs command, split on white space, in workDir with the inherited environment plus each
	 *	entry of env that is not null. start 0 means now. With a timeout above 0 the process is
	 *	polled every sleepTime ms and ended with a TimeoutException once timeout ms have passed
	 *	since start; a timeout of 0 waits without limit.
	 */
	public static ProcessResult executeCommand(String command, Map env, String workDir,
		Progressable progressable, long start, long timeout, long sleepTime)
		throws IOException, TimeoutException
	{
		if (start == 0) {
			start = System.currentTimeMillis();
		}
		StringTokenizer tokens = new StringTokenizer(command);
		String[] args = new String[tokens.countTokens()];
		for (int i = 0; i < args.length; i++) {
			args[i] = tokens.nextToken();
		}
		ProcessBuilder builder = new ProcessBuilder(args).directory(new File(workDir)).inheritIO();
		if (env != null) {
			for (Iterator iterator = env.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				if (entry.getValue() != null) {
					builder.environment().put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
			}
		}
		Process process = builder.start();
		try {
			if (timeout > 0) {
				while (!process.waitFor(Math.max(sleepTime, 1), TimeUnit.MILLISECONDS)) {
					long elapsed = System.currentTimeMillis() - start;
					if (elapsed >= timeout) {
						process.destroy();
						throw new TimeoutException(command);
					}
					if (progressable != null) {
						progressable.progress(elapsed, timeout);
					}
				}
			}
			return new ProcessResult(process.waitFor(), start);
		}
		catch (InterruptedException e) {
			process.destroy();
			throw new InterruptedIOException(command);
		}
	}
}
