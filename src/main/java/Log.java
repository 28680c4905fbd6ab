/**
 * Prints a message or an object's text to standard output, one line each.
 */
public final class Log {
	public final static void print(String msg) {
		System.out.println(msg);
	}
	
	public final static void print(Object obj) {
		System.out.println(obj);
	}
}
