// Replacement of the framework class ca.pelvirex.java.resource.ResourceValue, written for this project.
package ca.pelvirex.java.resource;

import ca.pelvirex.java.annotations.Register;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Values kept in classpath resources.
 */
public class ResourceValue {

	/**
	 * The classes of the registry named by the type's @Register value: one class name a line in every
	 * classpath resource registry/<value>.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<Class<T>> loadRegisteredClasses(Class<T> type) {
		List<Class<T>> classes = new ArrayList<Class<T>>();
		String registry = "registry/" + type.getAnnotation(Register.class).value();
		try {
			Enumeration<URL> urls = ResourceValue.class.getClassLoader().getResources(registry);
			while (urls.hasMoreElements()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(), "UTF-8"));
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					line = line.trim();
					if (line.length() > 0 && !line.startsWith("#")) {
						classes.add((Class<T>) Class.forName(line));
					}
				}
				in.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException("Error reading registry: " + registry, e);
		}
		return classes;
	}
}
