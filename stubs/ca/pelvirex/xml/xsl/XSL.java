// Replacement of the framework class ca.pelvirex.xml.xsl.XSL, written for this project.
package ca.pelvirex.xml.xsl;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * A stylesheet from the classpath, compiled with the JDK's javax.xml.transform.
 */
public class XSL {
	private final Transformer transformer;

	private XSL(Transformer transformer) {
		this.transformer = transformer;
	}

	/**
	 * The stylesheet in the classpath resource of that name.
	 */
	public static XSL getXSL(String name) throws FileNotFoundException, TransformerException {
		URL url = XSL.class.getClassLoader().getResource(name);
		if (url == null)
			throw new FileNotFoundException("No stylesheet in the classpath: " + name);
		return new XSL(TransformerFactory.newInstance().newTransformer(new StreamSource(url.toString())));
	}

	/**
	 * Leaves the XML declaration out of the output.
	 */
	public void supressXMLHeader() {
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	}

	public void transform(Reader in, Writer out) throws TransformerException {
		transformer.transform(new StreamSource(in), new StreamResult(out));
	}
}
