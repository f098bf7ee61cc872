// Replacement of the framework class ca.pelvirex.web.mail.TemplatedEMail, written for this project.
package ca.pelvirex.web.mail;

import ca.pelvirex.mail.EMail;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.xsl.XSL;

import java.io.StringReader;
import java.io.StringWriter;

/**
 * An e-mail written by the stylesheet mail/&lt;templateName&gt;.xsl from the context's XML: the
 * first line of its text output is the subject, the rest the body.
 */
public class TemplatedEMail extends EMail {

	public TemplatedEMail(Object context, String templateName) {
		StringWriter out = new StringWriter();
		try {
			XSL xsl = XSL.getXSL("mail/" + templateName + ".xsl");
			xsl.supressXMLHeader();
			xsl.transform(new StringReader(new ClassTransformer(context).toString(true)), out);
		} catch (Exception e) {
			throw new RuntimeException("Error writing mail from template: " + templateName, e);
		}
		String text = out.toString();
		int end = text.indexOf('\n');
		if (end < 0) {
			subject = text.trim();
			body = "";
		} else {
			subject = text.substring(0, end).trim();
			body = text.substring(end + 1);
		}
	}
}
