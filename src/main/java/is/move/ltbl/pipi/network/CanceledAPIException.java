package is.move.ltbl.pipi.network;

/**
 * CanceledAPIException when user requested cancelation of an ongoing API call.
 * 
 * This is just an APIException with a friendlier error message and sensible error string (“user-canceled”).
 */
public class CanceledAPIException extends APIException {
	private static final long serialVersionUID = 8531499442000856629L;
	/**
	 * Callers can compare getError() with this constant to tell a user cancellation from a server
	 * error.
	 */
	public static final String ERROR = "user-canceled";
	
	public CanceledAPIException() {
		super(ERROR, "The request have canceled by the user.");
	}
}
