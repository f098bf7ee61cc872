/*
 * Callback that handles one mail, given the subject text after the operation name.
 */
package ca.pelvirex.work.mail;

import javax.mail.Message;

public interface MessageOperation {
	public void onMessage(Message curr, String subject) throws Exception;
}
