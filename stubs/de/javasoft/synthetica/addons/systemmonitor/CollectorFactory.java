// Stand-in for Synthetica Addons' de.javasoft.synthetica.addons.systemmonitor.CollectorFactory and its CollectorID
// (commercial, served by no registry): collectors that sample physical memory, heap (MB) and CPU load (%).
package de.javasoft.synthetica.addons.systemmonitor;

import java.lang.management.ManagementFactory;

public class CollectorFactory {

	/** One sample source of a SystemMonitor */
	public interface Collector {
		/** current value, maximum value */
		double[] sample();
	}

	public enum CollectorID {
		PHYSICAL_MEMORY_USAGE("physicalMemoryUsage"), HEAP_MEMORY_USAGE("heapMemoryUsage"), CPU_USAGE("cpuUsage");

		public final String id;

		CollectorID(String id) {
			this.id = id;
		}
	}

	private static final CollectorFactory factory = new CollectorFactory();
	private static final double MB = 1024 * 1024;

	public static CollectorFactory getFactory() {
		return factory;
	}

	public Collector createCollector(String id) {
		final com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		if (id.equals(CollectorID.PHYSICAL_MEMORY_USAGE.id)) {
			return () -> new double[] { (os.getTotalMemorySize() - os.getFreeMemorySize()) / MB, os.getTotalMemorySize() / MB };
		} else if (id.equals(CollectorID.HEAP_MEMORY_USAGE.id)) {
			return () -> {
				Runtime rt = Runtime.getRuntime();
				return new double[] { (rt.totalMemory() - rt.freeMemory()) / MB, rt.maxMemory() / MB };
			};
		} else if (id.equals(CollectorID.CPU_USAGE.id)) {
			return () -> new double[] { Math.max(0, os.getCpuLoad()) * 100, 100 };
		}
		throw new IllegalArgumentException("Unknown collector " + id);
	}
}
