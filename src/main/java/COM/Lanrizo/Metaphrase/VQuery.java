package COM.Lanrizo.Metaphrase;

abstract class VQuery {
	
	protected abstract void Print(java.io.PrintStream stream);
	
	/*
	 * Return the http query string (Beginning with '&')
	 */
	protected String URLEncode()
	{
		// Every query string begins with the command, such as "&cmd=V2", and subclasses append
		// their own parameters to it.
		return "&cmd=" + functionName();
	}

	/*
	 * Function name for URLEncoding
	 */
	protected abstract String functionName();
}
