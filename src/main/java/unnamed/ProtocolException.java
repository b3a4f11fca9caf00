package unnamed;

public class ProtocolException extends Exception
{
	public ProtocolException(String message)
	{
		super(message);
	}

	/**
	 * Same as Throwable: the class name, then the message when it is non-null.
	 */
	public String toString()
	{
		return super.toString();
	}
}
