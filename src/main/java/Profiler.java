import java.util.Vector;

/**
 * Entries are never removed, so the list grows with every start call.
 */
public final class Profiler
{
    /** Recorded profiling entries. */
    private static Vector samples = new Vector();

    /** Starts a measurement and returns its index. */
	public static final int
    start(String tag)
    {
        // Both ends read the clock before their gc, so the elapsed time includes the collection
        // made in start.
        long time = System.currentTimeMillis();
        long memory = freeMemory();

        samples.addElement(new ProfileEntry(tag, time, memory));
        return samples.size() - 1;
	}

    /** Ends a measurement, logs it and returns the elapsed time. */
    public static final long
    stop(int index)
    {
        long time = System.currentTimeMillis();
        long memory = freeMemory();

        // index must come from start. Stopping an entry again overwrites its end values.
        ProfileEntry entry = (ProfileEntry)samples.elementAt(index);
        entry.endTime = time;
        entry.memAfter = memory;

        Log.print(entry);
        return time - entry.startTime;
    }

    /** Prints the free memory after a garbage collection. */
    public static final long
    logFreeMemory(String label)
    {
        Runtime.getRuntime().gc();
        long memory = Runtime.getRuntime().freeMemory();
        
        System.out.println(label + " :: Free mem:" + memory);
        return memory;
    }

    private static long
    freeMemory() {
        Runtime.getRuntime().gc();
        return Runtime.getRuntime().freeMemory();
    }
}
