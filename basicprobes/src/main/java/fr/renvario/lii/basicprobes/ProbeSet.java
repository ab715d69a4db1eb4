/*
 * Builds a Status from the operating system management bean, the JVM heap figures and the free
 * space of the working folder's partition.
 */
package fr.renvario.lii.basicprobes;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * This machine's probes, read anew at each call of getStatus().
 */
public class ProbeSet {

	public Status getStatus() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		Runtime rt = Runtime.getRuntime();
		// The load average is negative where the platform gives none.
		return new Status(os.getName() + " " + os.getVersion() + " " + os.getArch(), os.getAvailableProcessors(),
				os.getSystemLoadAverage(), rt.freeMemory(), rt.totalMemory(), new File(".").getFreeSpace());
	}

}
