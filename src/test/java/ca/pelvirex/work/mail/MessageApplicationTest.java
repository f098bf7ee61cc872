/*
 * Runs a TestApplication as an IMAP poller on the "app" mailbox and talks to it by mail through
 * GreenMail. ask sends a mail and waits for the reply whose subject prefix names the outcome:
 * "Error:", "Failed:", "Access denied:", "Permission denied:" or "Unknown operation:". Known users
 * and their permissions come from etc/users, written before the application starts; one
 * application serves every test but the queued-replies test, which starts its own.
 */
package ca.pelvirex.work.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.mail.EMail;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;

import java.io.File;
import java.nio.file.Files;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * A MessageApplication against GreenMail on loopback (SMTP 3025, IMAP 3143). alice may use whoami,
 * bob is known without permissions, any other sender is anonymous.
 */
public class MessageApplicationTest {

	/**
	 * One mail server for the whole class, so mail from earlier tests stays in the mailboxes.
	 */
	@ClassRule
	public static final GreenMailRule mail = new GreenMailRule(ServerSetupTest.SMTP_IMAP);

	private static TestApplication app;

	@Description("Tells who it runs as")
	@Permission.RequiresPermission("whoami")
	public static class WhoAmI extends MessageOperationImpl {
		public WhoAmI(MessageApplication app) {
			super(app);
		}

		@Override
		protected void onMessage() throws Exception {
			// replyError makes the subject start with "Error: ", which the test matches.
			replyError("running as " + Security.getCurrentUser().getName());
		}
	}

	@Description("Always fails")
	@Permission.AnonymousAccess
	public static class Fail extends MessageOperationImpl {
		public Fail(MessageApplication app) {
			super(app);
		}

		@Override
		protected void onMessage() throws Exception {
			// A throwing operation gets a "Failed: " reply carrying the exception message.
			throw new IllegalStateException("broken on purpose");
		}
	}

	public static class TestApplication extends MessageApplication {
		public TestApplication() {
			super("test");
			addOperation("whoami", WhoAmI.class);
			addOperation("fail", Fail.class);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		new File("etc").mkdirs();
		// Each line holds a name, an address and any permissions; bob gets none.
		Files.write(new File("etc/users").toPath(), ("alice alice@localhost " + WhoAmI.class.getName() + ".whoami\nbob bob@localhost\n").getBytes());
		// The login "app" and password "secret" match those start gives the worker.
		mail.setUser("app@localhost", "app", "secret");
		// Replies leave through the GreenMail SMTP port, sent from app@localhost.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "3025");
		System.setProperty("mail.from", "app@localhost");
		app = start("app");
	}

	/**
	 * Sets the MailWorker connection fields directly, then process starts polling.
	 */
	private static TestApplication start(String user) {
		TestApplication app = new TestApplication();
		app.host = "127.0.0.1";
		app.port = 3143;
		app.user = user;
		app.password = "secret";
		app.process();
		return app;
	}

	@AfterClass
	public static void stop() {
		// Cancel ends the polling loop; waitFor allows up to 10 seconds.
		app.cancel();
		app.waitFor(10000);
	}

	/**
	 * Mails the subject from the sender to the application and returns the body of the reply
	 * whose subject starts with replySubject.
	 */
	private static String ask(String from, String subject, String replySubject) throws Exception {
		// Polls up to 200 times at 100 ms, about 20 seconds.
		GreenMailUtil.sendTextEmailTest("app@localhost", from, subject, "");
		for (int i = 0; i < 200; i++) {
			for (MimeMessage curr : mail.getReceivedMessagesForDomain(from)) {
				if (curr.getSubject().startsWith(replySubject)) {
					return GreenMailUtil.getBody(curr);
				}
			}
			Thread.sleep(100);
		}
		fail("No reply \"" + replySubject + "\" to " + from);
		return null;
	}

	@Test
	public void repliesStillQueuedAtTheEndAreSent() throws Exception {
		mail.setUser("other@localhost", "other", "secret");
		TestApplication other = start("other");
		for (int i = 0; i < 3; i++) {
			// Three mails are queued before the worker is running; all three must reach carol
			// after the cancel.
			other.send(new EMail() {
				{
					subject = "queued";
					body = "";
					addRecipient("carol@localhost");
				}
			});
		}
		while (!other.isRunning()) {
			Thread.sleep(10);
		}
		other.cancel();
		other.waitFor(20000);
		assertEquals(3, mail.getReceivedMessagesForDomain("carol@localhost").length);
	}

	@Test
	public void operationRunsAsSender() throws Exception {
		assertTrue(ask("alice@localhost", "WhoAmI please", "Error: WhoAmI please").contains("running as alice"));
	}

	@Test
	public void throwingOperationBringsOnError() throws Exception {
		assertTrue(ask("alice@localhost", "fail now", "Failed: fail now").contains("broken on purpose"));
	}

	@Test
	public void anonymousIsRefusedOrIgnored() throws Exception {
		// A subject naming no operation gets no reply, as the count below checks.
		GreenMailUtil.sendTextEmailTest("app@localhost", "nobody@localhost", "hello", "");
		assertTrue(ask("nobody@localhost", "whoami", "Access denied: whoami").contains("nobody@localhost"));
		// The earlier mail naming no operation got no reply.
		assertEquals(1, mail.getReceivedMessagesForDomain("nobody@localhost").length);
	}

	@Test
	public void mailWithNoSenderIsPassedOver() throws Exception {
		// A mail with no From address is put straight into the mailbox; alice's later request must
		// still be answered.
		MimeMessage noSender = new MimeMessage((Session) null);
		noSender.setSubject("whoami");
		noSender.setText("");
		mail.getManagers().getUserManager().getUser("app").deliver(noSender);
		assertTrue(ask("alice@localhost", "WhoAmI still", "Error: WhoAmI still").contains("running as alice"));
	}

	@Test
	public void knownUserWithoutPermissionIsDenied() throws Exception {
		// The reply names the missing permission, the operation class name followed by ".invoke".
		assertTrue(ask("bob@localhost", "whoami", "Permission denied: whoami").contains(WhoAmI.class.getName() + ".invoke"));
	}

	@Test
	public void unknownOperationListsWhatUserMayUse() throws Exception {
		// bob sees only the anonymous fail operation; alice also sees whoami with its description.
		String body = ask("bob@localhost", "help", "Unknown operation: help");
		assertTrue(body, body.contains("fail - Always fails"));
		assertFalse(body, body.contains("whoami"));
		body = ask("alice@localhost", "help", "Unknown operation: help");
		assertTrue(body, body.contains("fail - Always fails"));
		assertTrue(body, body.contains("whoami - Tells who it runs as"));
	}
}
