/*
 * Appends timestamped entries to one temporary log file, and does nothing until enable has been
 * given a prefix. Every write method opens the file in append mode, writes, then closes it. All of
 * them are synchronized on the class, so entries from different threads do not interleave. A
 * failed write is printed and swallowed.
 */
package pl.galmelix.szafirhost;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

public class FileLogger {
	private static Path logFilePath = null;

    public static synchronized void enable(String logPrefix) throws IOException {
    	if (Objects.nonNull(logPrefix)) {
    		// Characters other than letters and digits become underscores, so "szafir.host 1"
    		// turns into "szafir_host_1" before the timestamp and a random part are added.
    		logPrefix = logPrefix.replaceAll("[^a-zA-Z0-9]", "_");
    		String dt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now());
    		// The file is created here, which the later APPEND-only opens need because they do not
    		// create it.
    		logFilePath = Files.createTempFile(logPrefix + "-" + dt + "-", ".log");
    	}
    }

    public static synchronized void write(String text) {
    	if (Objects.nonNull(logFilePath)) {
    		try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(logFilePath, StandardOpenOption.APPEND))) {
    			w.write(text);
    		} catch (Throwable ex) {
    			ex.printStackTrace();
    		}
    	}
    }

    public static synchronized void logInfo(String text) {
    	if (Objects.nonNull(logFilePath)) {
    		try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(logFilePath, StandardOpenOption.APPEND))) {
    			w.printf("%s [INFO] %s\n", LocalDateTime.now(), text);
    		} catch (Throwable ex) {
    			ex.printStackTrace();
    		}
    	}
    }

    public static synchronized void logException(Throwable t) {
    	if (Objects.nonNull(logFilePath)) {
    		try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(logFilePath, StandardOpenOption.APPEND))) {
    			w.printf("%s [ERROR] ", LocalDateTime.now());
    			t.printStackTrace(w);
    		} catch (Throwable ex) {
    			ex.printStackTrace();
    		}
    	}
    }

    private static long getProcessId() {
    	RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
    	String jvmName = bean.getName();
    	return Long.parseLong(jvmName.split("@")[0]);
    }
}
