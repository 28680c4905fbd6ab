/**
 * Holds one profiling measurement: a label, start and end times, and free memory before and after.
 */
public final class ProfileEntry
{
	public String label;
	
    public long startTime;

    public long endTime;

	public long memBefore;

	public long memAfter;

	/** Creates a new instance of ProfileEntry */
	public ProfileEntry(String label, long startTime, long memBefore) {
		this.startTime = startTime;
		this.label = label;
		this.memBefore = memBefore;
	}

	public final String 
	toString() 
	{
		// Memory is memBefore minus memAfter, which is positive when free memory fell.
		return new StringBuffer("\n\n*** ")
			.append(label)
			.append(" ***\n")
			.append("Time: ")
			.append(this.endTime - this.startTime)
			.append("\n")
			.append("Memory: ")
			.append(this.memBefore - this.memAfter)
			.toString();
	}
}
