/*
 * A RuntimeException that only carries a message, so callers need not declare it.
 */
package kbib.security.message;

public class MessageException extends RuntimeException {

	public MessageException(String message) {
		super(message);
	}
}
