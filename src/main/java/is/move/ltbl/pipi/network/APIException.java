package is.move.ltbl.pipi.network;

import java.io.IOException;

/**
 * APIException is an exception generated from the API helper class,
 * usually the server responded with an error codes.  It generally will
 * have a string error, and a human readable string message.
 */
public class APIException extends IOException {
	private static final long serialVersionUID = 1927085984597932448L;
	private int code;
	private String error;
	private String message;
	
	/**
	 * APIException when the server did not generate a response code.
	 * @param err is the string error code
	 * @param msg is the human readable error message, generally in English
	 */
	public APIException(String err, String msg) {
		// Code 0 marks that no HTTP response code was received.
		this(0, err, msg);
	}
	
	/**
	 * APIException when the server did generate a response code.
	 * @param code is the HTTP error code
	 * @param err is the string error code
	 * @param msg is the human readable error message, generally in English
	 */
	public APIException(int code, String err, String msg) {
		// getMessage below returns only msg, so this combined text, e.g. "API Exception (404
		// not-found): ...", is not what getMessage returns.
		super("API Exception (" + code + " " + err + "): " + msg);
		this.code = code;
		error = err;
		message = msg;
	}
	
	/**
	 * @return the HTTP code
	 */
	public int getCode() {
		return code;
	}
	
	/**
	 * @return the string error code.
	 */
	public String getError() {
		return error;
	}
	
	/**
	 * @return the human readable string error message.
	 */
	@Override
	public String getMessage() {
		return message;
	}
}
