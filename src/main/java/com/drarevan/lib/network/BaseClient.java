package com.drarevan.lib.network;

/**
 * Class to add a new implementation to a subclass by receiving and implementing the SOAPResponder
 * interface. 
 * 
 *
 */
public class BaseClient implements SOAPRequester.SOAPResponder {

	/**The command to execute when a call is successful**/
	protected Command successCommand;
	/**The command to execute when a call fails**/
	protected Command failCommand;
	
	/**
	 * Initializes the BaseClient object. 
	 * 
	 * @param sCommand	A command to be executed if the call succeeds
	 * @param fCommand	A command to be executed if the call fails
	 */
	public BaseClient(final Command sCommand, final Command fCommand) {
		successCommand = sCommand;
		failCommand = fCommand;
	}
	
	
	/**
	 * A null response goes to failCommand with "No Response"; any non-null string, even an empty
	 * one, goes to successCommand. Neither command is null-checked, so both must be set before a
	 * response arrives.
	 */
	@Override
	public void handleSOAPResponse(String response) {
		if (response != null) {
			successCommand.execute(response);
		} else {
			failCommand.execute("No Response");
		}
	}

	/**
	 * Interface for common success and fail methods. The parameter is an Object,
	 * so the methods can receive any data type.  
	 */
	public interface Command {
		/**
		 * Method to use when calling success or failure. 
		 * 
		 * @param param The response, or a failure message.
		 */
		public void execute(Object param);
	}

}
