/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**	Deletes, awaits and reads files.
 */
public class FileUtil {
	/**	The platform's default file encoding.
	 */
	public static final String ENCODING = System.getProperty("file.encoding"); //$NON-NLS-1$

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	/**	Waits until file exists, polling every sleepTime ms, and returns start (0 means now).
	 *	With a timeout above 0, throws a TimeoutException once timeout ms have passed since start.
	 */
	public static long waitFileCreation(File file, Progressable progressable, long start,
		long timeout, long sleepTime) throws TimeoutException, InterruptedIOException
	{
		if (start == 0) {
			start = System.currentTimeMillis();
		}
		while (!file.exists()) {
			long elapsed = System.currentTimeMillis() - start;
			if (timeout > 0 && elapsed >= timeout) {
				throw new TimeoutException(file.getPath());
			}
			if (progressable != null) {
				progressable.progress(elapsed, timeout);
			}
			try {
				Thread.sleep(Math.max(sleepTime, 1));
			}
			catch (InterruptedException e) {
				throw new InterruptedIOException(file.getPath());
			}
		}
		return start;
	}

	/**	Waits as waitFileCreation does, then returns the file's bytes.
	 */
	public static byte[] waitAndRead(String path, Progressable progressable, long start,
		long timeout, long sleepTime) throws IOException, TimeoutException
	{
		File file = new File(path);
		waitFileCreation(file, progressable, start, timeout, sleepTime);
		return Files.readAllBytes(file.toPath());
	}

	public static String[] readFileLines(File file, String encoding) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
		try {
			List lines = new ArrayList();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lines.add(line);
			}
			return (String[]) lines.toArray(new String[lines.size()]);
		}
		finally {
			reader.close();
		}
	}
}
