/*
 * Builds an HTML page for one task. The task is serialized to XML, wrapped in a viewTask element
 * and run through the tasks XSL page. The log rows are then spliced into the result at an items
 * marker. The XSL is loaded once in the constructor; getHTMLStream repeats the whole
 * transformation on each call and reads the log through the task's FileLogger.
 */
package ca.pelvirex.task;

import ca.pelvirex.task.log.FileLogger;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.xsl.XSL;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.transform.TransformerException;

import xsl.TimeFormat;

public class TaskHTMLCreator {
	private final Task task;
	private final XSL xsl;

	public TaskHTMLCreator(Task task) throws FileNotFoundException, TransformerException {
		this.task = task;
		xsl = XSL.getXSL("html/tasks/index.page");
	}

	public Reader getHTMLStream() throws TransformerException {
		String html = "";
		StringWriter outWriter = new StringWriter();

		// Keeps the text after the first '>' and before the character preceding the last '<',
		// dropping the outer element's tags so the content can be rewrapped in viewTask.
		String taskXML = new ClassTransformer(task).toString(true);
		int pos = taskXML.indexOf(">");
		int pos2 = taskXML.lastIndexOf("<");

		taskXML = taskXML.substring(pos+1, pos2-1);
		taskXML = "<viewTask>" + taskXML + "</viewTask>";

		this.xsl.supressXMLHeader();
		this.xsl.transform(new StringReader(taskXML), outWriter);

		String taskHTML = outWriter.toString();

		// The XSL output must contain this marker; rows go where it stood, and if it is missing a
		// RuntimeException is thrown.
		String tag = "<!--items-->";
		pos = taskHTML.indexOf(tag);

		if(pos == -1) {
			throw new RuntimeException(tag + " tag not found in: " + taskHTML);
		}

		html = taskHTML.substring(0, pos);

		boolean odd = false;

		// The cast requires the task's logger to be a FileLogger.
		FileLogger logger = (FileLogger)this.task.getLogger();
		Iterator<TaskLogItem> itemI = logger.getLogIterator();
		if(itemI.hasNext()) {
			while(itemI.hasNext()) {
				TaskLogItem item = itemI.next();
				// Flipped before each row, so the first row is odd.
				odd = !odd;
				html += getLogItemHTML(item, odd);
			}
		} else {
			// An empty log gets one row spanning five columns.
			html += "<tr><td colspan='5'><b>No log items</b></td></tr>";
		}

		html += "\n" + taskHTML.substring(pos + tag.length());

		return new BufferedReader(new StringReader(html));
	}

	private static String escapeHTML(String s) {
		// The ampersand is replaced first so the entities added for < and > are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String getLogItemHTML(TaskLogItem i, boolean odd) {
		// The class is the level name joined to odd or even, e.g. ERRORodd.
		String text = "<tr class='" + i.getLevel() + (odd ? "odd" : "even") + "'>\n";
		text += "<td style=\"white-space: nowrap\" valign=\"top\">" + (new TimeFormat(i.getWhen(), false)) + "</td>\n";
		text += "<td valign='top'>";
		// DEBUG and PROFILE get no color and show the bare level name.
		String color = null;
		if(i.getLevel() == TaskLogItem.Level.INFO) {
			color = "green";
		} else if(i.getLevel() == TaskLogItem.Level.ERROR) {
			color = "red";
		} else if(i.getLevel() == TaskLogItem.Level.WARN) {
			color = "#AAAA22";
		}

		if(color != null) {
			text += "<font color='" + color + "'>" + i.getLevel() + "</font>";
		} else {
			text += i.getLevel();
		}

		text += "</td>\n";
		text += "<td valign='top'><div style='overflow: auto; width:100%; max-height: 150px'>\n";

		// Escaping comes before the newline and tab replacements so the tags they insert stay
		// markup.
		String message = escapeHTML(i.getMessage());

		message = message.replace("\n", "<br/>");
		message = message.replace("\t", "<span style='padding-left: 10px'>&#160;</span>");
		text += message;

		// The stack is set only when the log item was built with a Throwable.
		if(i.getStack() != null) {
			text += "<pre>" + escapeHTML(i.getStack()) + "</pre>\n";
		}

		text += "</div></td>";

		text += "</tr>\n";

		return text;
	}
}
