package ca.pelvirex.work.mail;

import ca.pelvirex.task.TaskImpl;

import java.io.IOException;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.FlagTerm;

/**
 * Task that polls the INBOX of an IMAP account until cancelled, handing each unread message to
 * onUnreadMessage.
 */
public abstract class MailWorker extends TaskImpl {

	private static final long POLL_MILLIS = 1000;

	protected String host;
	protected int port;
	protected String user;
	protected String password;

	public MailWorker(String workerName) {
		setName(workerName);
	}

	/**
	 * Handles one unread message of the folder of that name; true marks it seen.
	 */
	protected abstract boolean onUnreadMessage(Message curr, String name) throws MessagingException, IOException;

	@Override
	protected void doProcess() throws Exception {
		Store store = Session.getInstance(System.getProperties()).getStore("imap");
		store.connect(host, port, user, password);
		try {
			while (!isCancelled()) {
				Folder inbox = store.getFolder("INBOX");
				inbox.open(Folder.READ_WRITE);
				for (Message curr : inbox.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false))) {
					if (onUnreadMessage(curr, inbox.getName())) {
						curr.setFlag(Flags.Flag.SEEN, true);
					}
				}
				inbox.close(false);
				Thread.sleep(POLL_MILLIS);
			}
		} finally {
			store.close();
		}
	}
}
