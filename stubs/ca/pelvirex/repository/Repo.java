// Replacement of the framework class ca.pelvirex.repository.Repo, written for this project.
package ca.pelvirex.repository;

import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.task.Task;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Keeps objects as XML files var/repo/&lt;class name&gt;/&lt;key&gt;.xml, relative to the working
 * directory, so that a later process can read them back.
 */
public class Repo {
	/** The keys given to (or read with) objects that have none of their own, by instance. */
	private static final Map<Object, Object> keys = new IdentityHashMap<Object, Object>();

	/**
	 * Writes the object under its key: that of a Task or PersistentObject, else the key it was
	 * given before, else one more than the largest numeric key stored for its class.
	 */
	public static synchronized void update(Object obj) {
		new ClassTransformer(obj).to(new File(dir(obj.getClass()), getKey(obj) + ".xml"));
	}

	/**
	 * Stores the object and gives it as a PersistentObject, with the same key on every call.
	 */
	public static synchronized PersistentObject add(final Object obj) {
		update(obj);
		final Object key = getKey(obj);
		return new PersistentObject() {
			public Object getKey() {
				return key;
			}

			public boolean isTransient() {
				return false;
			}

			public void update() {
				Repo.update(obj);
			}
		};
	}

	/**
	 * The folder that holds the objects of the class.
	 */
	public static File dir(Class<?> cls) {
		return new File("var/repo/" + cls.getName());
	}

	/**
	 * Reads a stored object of the class from its file; the object keeps the key of the file.
	 */
	public static synchronized Object load(Class<?> cls, File file) {
		Object obj = new ClassTransformer(cls).from(file);
		String text = file.getName().substring(0, file.getName().length() - ".xml".length());
		keys.put(obj, text.matches("\\d+") ? (Object) Integer.valueOf(text) : text);
		return obj;
	}

	private static Object getKey(Object obj) {
		if (obj instanceof Task)
			return ((Task) obj).getKey();
		if (obj instanceof PersistentObject)
			return ((PersistentObject) obj).getKey();
		Object key = keys.get(obj);
		if (key == null) {
			int max = -1;
			String[] names = dir(obj.getClass()).list();
			if (names != null) {
				for (String name : names) {
					if (name.matches("\\d+\\.xml"))
						max = Math.max(max, Integer.parseInt(name.substring(0, name.length() - 4)));
				}
			}
			key = max + 1;
			keys.put(obj, key);
		}
		return key;
	}
}
