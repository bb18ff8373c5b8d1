/**
 * Prints each log message as one line on standard output.
 */
public class Logger
{
	public static void log( String msg)
	{
		System.out.println(msg);
	}
}
