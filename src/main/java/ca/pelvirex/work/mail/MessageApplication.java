/*
 * Turns incoming mail into commands: a prefix of each unread message's subject selects a
 * registered operation, and the sender's address selects a user. The operation then runs under
 * that user's identity on its own thread while the worker waits for it. Operation classes are
 * registered by name, built on demand through a constructor taking the application, and put back
 * into a per-class pool after each run. Replies, errors and refusals are rendered from a template
 * and a context object, then queued. A sender thread started in doProcess drains that queue and is
 * joined in onFinish, so queued mail goes out before shutdown completes.
 */
package ca.pelvirex.work.mail;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.util.StackUtil;
import ca.pelvirex.mail.EMail;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.user.SecureThread;
import ca.pelvirex.security.user.User;
import ca.pelvirex.web.mail.TemplatedEMail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public abstract class MessageApplication extends MailWorker {

	private static final long serialVersionUID = 1L;

	public class OperationInfo {

		private final String name;
		private final String desc;

		public OperationInfo(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}

	/**
	 * Lists only the operations the given user may invoke, in alphabetical name order from the
	 * TreeSet copy, for the notFound reply.
	 */
	public class IndexContext extends MessageContext {

		private final List<OperationInfo> infos = new ArrayList<OperationInfo>();

		public IndexContext(User forUser, Message message) throws MessagingException {
			super(message);

			// Collect the operations available to the user
			Set<String> oNames = new TreeSet<String>(operationsByName.keySet());
			for (String name : oNames) {
				Class<? extends MessageOperation> opClass = operationsByName.get(name);
				// The baseline requirement is the class-scoped "invoke" permission, and an
				// annotation can replace it. A RequiresPermission value containing a dot is a full
				// permission name, otherwise it is scoped to the class: "admin.run" becomes
				// declarePermission("admin.run"), while "run" becomes declarePermission(opClass,
				// "run").
				Permission reqPerm = Security.declarePermission(opClass, "invoke");
				Permission.RequiresPermission pa = opClass.getAnnotation(Permission.RequiresPermission.class);
				if (pa != null) {
					if (pa.value().contains(".")) {
						reqPerm = Security.declarePermission(pa.value());
					} else {
						reqPerm = Security.declarePermission(opClass, pa.value());
					}
				} else if (opClass.getAnnotation(Permission.AnonymousAccess.class) != null) {
					reqPerm = null;
				}
				if (reqPerm != null) {
					if (!forUser.hasPermission(reqPerm)) {
						continue;
					}
				}
				// desc stays null for classes without a Description annotation.
				String desc = null;
				Description descA = opClass.getAnnotation(Description.class);
				if (descA != null) {
					desc = descA.value();
				}
				infos.add(new OperationInfo(name, desc));
			}
		}
	}

	public class SenderThread extends Thread {

		// Set before the thread starts, so a finish that comes first is not undone.
		public volatile boolean running = true;

		public SenderThread() {
			super("mailSender");
		}

		/**
		 * Sends one queued mail a second; once stopped, what is still queued is sent before it ends.
		 */
		@Override
		public void run() {
			while (running || !sendQueue.isEmpty()) {
				if (!sendQueue.isEmpty()) {
					// Only this thread takes from the queue, so the isEmpty check above still
					// holds here. Taking index 0 keeps first-in, first-out order. A failed send is
					// logged and dropped, not retried.
					EMail toSend = sendQueue.remove(0);
					try {
						toSend.send();
					} catch (MessagingException e) {
						log.warn("Error sending email", e);
					}
				}
				// The sleep follows every pass, whether or not a mail was sent, so an idle sender
				// polls once a second; an interrupt only cuts one sleep short.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			System.out.println("Mail sender shutdown.");
		}
	}

	public class PermissionDeniedContext extends MessageContext {

		final MessageOperation op;
		final Permission deniedPerm;
		final User user;

		/**
		 * deniedPerm is null for the anonymous refusal and the basic invoke permission for a known
		 * user.
		 */
		public PermissionDeniedContext(User user, Message curr, MessageOperation op, Permission deniedPerm) throws MessagingException {
			super(curr);
			this.user = user;
			this.op = op;
			this.deniedPerm = deniedPerm;
		}
	}

	public class MessageRunner implements Runnable {

		public Throwable thrown;
		private final MessageOperation op;
		private final Message message;
		private final String remainingSubject;

		public MessageRunner(MessageOperation op, Message message, String remainingSubject) {
			this.op = op;
			this.message = message;
			this.remainingSubject = remainingSubject;
		}

		@Override
		public void run() {
			// Any Throwable from the operation, errors included, is logged and answered through
			// onError; only a failure of that reply is caught separately. The finally block puts
			// the operation back into its class pool whether it succeeded or not, so takeOperation
			// can hand it out again.
			try {
				op.onMessage(message, remainingSubject);
			} catch (Throwable e) {
				try {
					log.error("Error during operation: " + op.getClass().getName(), e);
					onError(message, e);
				} catch (MessagingException e1) {
					log.error("Error replying to error, oh boy.", e1);
				}
			} finally {
				returnOperation(op);
			}
		}
	}

	public MessageApplication(String workerName) {
		super(workerName);
	}

	private static final Logger log = Logger.getLogger(MessageApplication.class);

	public static class ErrorContext extends MessageContext {

		final String errStr;
		String stack;

		/**
		 * Uses the throwable's own message as the error text.
		 */
		public ErrorContext(Message message, Throwable error) throws MessagingException {
			this(message, error.getMessage(), error);
		}

		public ErrorContext(Message message, String msg, Throwable error) throws MessagingException {
			super(message);
			this.errStr = msg;
			this.stack = StackUtil.getStackTrace(error);
		}

		/**
		 * Leaves stack null, for errors that have no throwable.
		 */
		public ErrorContext(Message message, String errStr) throws MessagingException {
			super(message);
			this.errStr = errStr;
		}
	}

	public static class StatusContext extends MessageContext {

		private final List<String> statusMsgs = new ArrayList<String>();

		public StatusContext(Message message) throws MessagingException {
			super(message);
		}

		public void addStatusMessage(String msg) {
			statusMsgs.add(msg);
		}
	}

	/**
	 * Captures the first From address and its display name, the subject, the first To address and
	 * the user bound to the current thread, as input for a reply template.
	 */
	public static class MessageContext {

		final String fromAddress;
		final String fromName;
		final String subject;
		final String to;
		User user;

		public MessageContext(Message message) throws MessagingException {
			// Any Throwable from the user lookup is swallowed, and user then stays null.
			try {
				user = SecureThread.getUser();
			} catch (Throwable e) {
			}
			InternetAddress from = ((InternetAddress) message.getFrom()[0]);
			fromAddress = from.getAddress();
			// getPersonal returns null when the address carries no display name.
			fromName = from.getPersonal();
			subject = message.getSubject();
			to = ((InternetAddress) message.getRecipients(Message.RecipientType.TO)[0]).getAddress();
		}
	}

	/**
	 * Keys are the subject prefixes. addOperation fills the map, and it is read both for subject
	 * matching and for building the index of allowed operations.
	 */
	private final transient Map<String, Class<? extends MessageOperation>> operationsByName = new HashMap<String, Class<? extends MessageOperation>>();
	private transient Class<? extends MessageOperation> defaultOperationClass;
	/**
	 * Idle operation instances per class: takeOperation draws from this pool and returnOperation
	 * refills it after each run.
	 */
	private final transient Map<Class<? extends MessageOperation>, List<MessageOperation>> operationsByClass = new HashMap<Class<? extends MessageOperation>, List<MessageOperation>>();
	private transient SenderThread sender;
	/**
	 * A Vector because the worker thread adds to it through send while the sender thread removes
	 * from it.
	 */
	private transient List<EMail> sendQueue = new Vector<EMail>();

	protected void addOperation(String name, Class<? extends MessageOperation> operationClass) {
		operationsByName.put(name, operationClass);
	}

	/**
	 * The class's list is created on the first return of that class.
	 */
	protected void returnOperation(MessageOperation op) {
		List<MessageOperation> ops = this.operationsByClass.get(op.getClass());
		if (ops == null) {
			ops = new Vector<MessageOperation>();
			this.operationsByClass.put(op.getClass(), ops);
		}
		ops.add(op);
	}

	protected void setDefaultOperationClass(Class<? extends MessageOperation> defaultOp) {
		this.defaultOperationClass = defaultOp;
	}

	/**
	 * The reply goes through send, so it is only queued here.
	 */
	public void onError(Message message, Throwable error) throws MessagingException {
		reply(message, "app/onError", new ErrorContext(message, error));
		InternetAddress from = (InternetAddress) message.getFrom()[0];
		log.error("Send error message to: " + from.getAddress() + (error != null ? (" due to: " + error.getMessage()) : ""), error);
	}

	public void reply(Message message, String templateName) throws MessagingException {
		reply(message, templateName, new MessageContext(message));
	}

	/**
	 * Addresses the first From with its display name. send only queues the mail or drops it, so
	 * nothing is delivered during this call.
	 */
	public void reply(Message message, String templateName, MessageContext ctx) throws MessagingException {
		TemplatedEMail email = new TemplatedEMail(ctx, templateName);
		InternetAddress from = (InternetAddress) message.getFrom()[0];
		email.addRecipient(from.getAddress(), from.getPersonal());
		send(email);
		log.info("Replied to: " + from.getAddress() + ": " + email.getSubject());
	}

	@Override
	protected void doProcess() throws Exception {
		// The sender starts before the inherited processing, so replies queued by the first
		// messages go out while later ones are still being handled.
		this.sender = new SenderThread();
		this.sender.start();
		super.doProcess();
	}

	@Override
	protected void onFinish() {
		// Clearing running lets the sender leave its loop once the queue is empty. join waits for
		// that, so every queued mail has been tried before the inherited finish runs.
		this.sender.running = false;
		try {
			this.sender.join();
		} catch (InterruptedException e) {
		}
		super.onFinish();
	}

	protected void send(EMail email) {
		// A mail whose first recipient equals the inherited user and host joined as user@host is
		// not queued. The fresh exception records the calling stack in the warning. Only the first
		// recipient is checked.
		if (email.getRecipients().get(0).equals(this.user + "@" + this.host)) {
			log.warn("Prevented send to self", new RuntimeException());
			return;
		}
		this.sendQueue.add(email);
	}

	@Override
	protected boolean onUnreadMessage(Message curr, String name) throws MessagingException, IOException {
		try {
			// A mail with neither From nor Sender has no one to answer, not even with an error.
			if (curr.getFrom() == null) {
				log.warn("Eating email with no sender, subject: " + curr.getSubject());
				return true;
			}
			String from = ((InternetAddress) curr.getFrom()[0]).getAddress();
			User user = Security.getUserByEmail(from);
			// Unknown senders fall back to the default user, which is also how anonymous mail is
			// recognised below: by name equality with the default user.
			if (user == null) {
				user = Security.getDefaultUser();
			}
			// Prepare to parse the operation
			String upSubject = curr.getSubject().toUpperCase();
			String subject = curr.getSubject();
			String selOpName = null;
			// Matching is a case-insensitive prefix test over the HashMap key set, whose order is
			// unspecified, so with overlapping names such as "add" and "address" either may win.
			// Example: with "help" registered, "Help me please" selects "help".
			for (String opName : this.operationsByName.keySet()) {
				if (upSubject.startsWith(opName.toUpperCase())) {
					selOpName = opName;
					break;
				}
			}

			log.info("Received mail from: " + from + ": " + subject);

			Class<? extends MessageOperation> opClass = this.defaultOperationClass;
			if (selOpName != null) {
				opClass = this.operationsByName.get(selOpName);
				// The name is cut off and the rest trimmed: "Help me please" leaves "me please",
				// and a subject of just "Help" leaves "".
				if (subject.length() > selOpName.length()) {
					subject = subject.substring(selOpName.length()).trim();
				} else {
					subject = "";
				}
			}

			// An instance is taken before the check. AnonymousAccess skips the check. Otherwise
			// the class-scoped invoke permission suffices, and failing that the RequiresPermission
			// value is tried both as a full name and as scoped to the class.
			if (opClass != null) {
				MessageOperation op = takeOperation(opClass);
				boolean passed = opClass.getAnnotation(Permission.AnonymousAccess.class) != null;
				if (!passed) {
					Permission.RequiresPermission reqPerm = opClass.getAnnotation(Permission.RequiresPermission.class);
					Permission basePerm = Security.declarePermission(opClass, "invoke");
					passed = user.hasPermission(basePerm);
					if (!passed && reqPerm != null) {
						passed = user.hasPermission(reqPerm.value()) || user.hasPermission(opClass, reqPerm.value());
					}
					if (!passed) {
						// The default user gets the anonymous template; anyone else gets the one
						// naming the missing invoke permission.
						if (Security.getDefaultUser().getName().equals(user.getName())) {
							onAnonymousDenied(op, curr, subject);
							return true;
						} else {
							onPermissionDenied(basePerm, op, curr, subject, user);
							return true;
						}
					}
				}
				// Run the operation
				MessageRunner runner = new MessageRunner(op, curr, subject);
				// The SecureThread binds the user for the operation, and MessageContext reads it
				// back through SecureThread.getUser. join keeps handling to one message at a time,
				// and an interrupted join lands in the catch below.
				SecureThread st = new SecureThread(user, runner);
				st.start();
				st.join();
			} else if (Security.getDefaultUser().getName().equals(user.getName())) {
				log.warn("Eating anonymous email with subject: " + curr.getSubject() + " from: " + from);
			} else {
				this.onNoDefaultSet(user, curr);
			}
		} catch (Exception e) {
			// Lookup, construction and join failures all end here and are answered with the error
			// template; onError may still throw out of this method.
			onError(curr, e);
		}

		// True on every path that returns normally.
		return true;
	}

	private void onAnonymousDenied(MessageOperation op, Message curr, String subject) throws MessagingException {
		// Message a generic you FAIL message
		String from = ((InternetAddress) curr.getFrom()[0]).getAddress();
		EMail mail = new TemplatedEMail(new PermissionDeniedContext(Security.getDefaultUser(), curr, op, null), "app/anonymousDenied");
		mail.addRecipient(from);
		send(mail);
		log.info("Send anonymous denied message to: " + from);
	}

	protected MessageOperation takeOperation(Class<? extends MessageOperation> opClass) throws Exception {
		// The class's list is removed from the pool map. An instance comes from it when it is
		// non-empty. Otherwise a new one is built through the public constructor whose single
		// parameter type is exactly MessageApplication, which getConstructor requires.
		List<MessageOperation> ops = this.operationsByClass.remove(opClass);
		MessageOperation op;
		if (ops == null || ops.isEmpty()) {
			try {
				op = opClass.getConstructor(MessageApplication.class).newInstance(this);
			} catch (Exception e) {
				log.error("Error constructing a: " + opClass.getName() + ".  Ensure there is a " + opClass.getName() + "(" + this.getClass().getSimpleName() + ") constructor", e);
				throw e;
			}
		} else {
			op = ops.remove(0);
		}
		return op;
	}

	private void onPermissionDenied(Permission basePerm, MessageOperation op, Message curr, String subject, User user) throws MessagingException {
		// Message a generic you FAIL message
		String from = ((InternetAddress) curr.getFrom()[0]).getAddress();
		// The reply names basePerm, the class-scoped invoke permission, even when a
		// RequiresPermission value was also tried.
		EMail mail = new TemplatedEMail(new PermissionDeniedContext(user, curr, op, basePerm), "app/permissionDenied");
		mail.addRecipient(from);
		send(mail);
		log.warn("Send permission denied to: " + from + " due to missing perm: " + basePerm);
	}

	protected void onNoDefaultSet(User user, Message curr) throws MessagingException {
		String from = ((InternetAddress) curr.getFrom()[0]).getAddress();
		// The IndexContext lets the notFound reply show the operations this user may invoke.
		EMail mail = new TemplatedEMail(new IndexContext(user, curr), "app/notFound");
		mail.addRecipient(from);
		send(mail);
		log.warn("Send default operation not found to: " + from);
	}
}
