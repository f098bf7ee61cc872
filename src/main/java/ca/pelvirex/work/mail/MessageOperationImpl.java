/*
 * Base for operations that holds the current message, the remaining subject and the sender address
 * in fields for one call. Subclasses implement the no-argument onMessage and answer through reply
 * helpers that forward to the application with the held message.
 */
package ca.pelvirex.work.mail;

import ca.pelvirex.task.log.TaskLogger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

public abstract class MessageOperationImpl implements MessageOperation {

	protected transient MessageApplication app;
	protected transient Message message;
	protected String subject;
	protected transient TaskLogger taskLog;
	protected String from;

	public MessageOperationImpl(MessageApplication app) {
		this.app = app;
		this.taskLog = app.getLogger();
	}

	@Override
	public final void onMessage(Message message, final String subject) throws Exception {
		this.message = message;
		this.subject = subject;
		try {
			from = ((InternetAddress) message.getFrom()[0]).getAddress();
			onMessage();
		} finally {
			this.message = null;
			this.subject = null;
			from = null;
		}
	}

	protected abstract void onMessage() throws Exception;

	protected void reply(String templateName) throws MessagingException {
		this.app.reply(this.message, templateName);
	}

	protected void reply(String templateName, MessageApplication.MessageContext ctx) throws MessagingException {
		this.app.reply(this.message, templateName, ctx);
	}

	protected void replyError(String msg) throws MessagingException {
		replyError(msg, null);
	}

	protected void replyError(String msg, Throwable t) throws MessagingException {
		this.app.reply(this.message, "app/error", new MessageApplication.ErrorContext(this.message, msg, t));
	}
}
