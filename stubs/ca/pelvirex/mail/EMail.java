// Replacement of the framework class ca.pelvirex.mail.EMail, written for this project.
package ca.pelvirex.mail;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A plain text e-mail sent over SMTP, set up by the system properties mail.smtp.host,
 * mail.smtp.port and mail.from.
 */
public class EMail {

	protected String subject;
	protected String body;
	private final List<InternetAddress> recipients = new ArrayList<InternetAddress>();

	public EMail() {
	}

	public void addRecipient(String address) {
		try {
			recipients.add(new InternetAddress(address));
		} catch (MessagingException e) {
			throw new IllegalArgumentException("Bad address: " + address, e);
		}
	}

	public void addRecipient(String address, String personal) {
		try {
			recipients.add(new InternetAddress(address, personal));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Bad name: " + personal, e);
		}
	}

	/**
	 * The recipients' addresses.
	 */
	public List<String> getRecipients() {
		List<String> addresses = new ArrayList<String>();
		for (InternetAddress curr : recipients) {
			addresses.add(curr.getAddress());
		}
		return addresses;
	}

	public String getSubject() {
		return subject;
	}

	public void send() throws MessagingException {
		Session session = Session.getInstance(System.getProperties());
		MimeMessage message = new MimeMessage(session);
		message.setFrom();
		message.setRecipients(Message.RecipientType.TO, recipients.toArray(new InternetAddress[0]));
		message.setSubject(subject);
		message.setText(body);
		Transport.send(message);
	}
}
