import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.work.mail.MessageApplication;
import ca.pelvirex.work.mail.MessageOperationImpl;

/**
 * Example mail application: a mail whose subject starts with "echo" is answered through the
 * template mail/echo.xsl.
 */
public class EchoApplication extends MessageApplication {

	@Description("Replies with the subject of your mail")
	@Permission.RequiresPermission("EchoApplication.echo")
	public static class Echo extends MessageOperationImpl {

		public Echo(MessageApplication app) {
			super(app);
		}

		@Override
		protected void onMessage() throws Exception {
			reply("echo");
		}
	}

	public EchoApplication() {
		super("echo");
		addOperation("echo", Echo.class);
	}
}
