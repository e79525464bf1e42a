/*
 * Loads a classpath resource next to the given class, decodes it with the TaggedWriter.ANSI
 * charset and replaces every "{ARROOT}" with root. A missing resource raises
 * FileNotFoundException, and the stream is closed even when reading fails.
 */
package inform.agent.web;

import inform.adt.taggedio.TaggedWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Resource {

	public static String asString(Class cls, String name, String root) throws IOException {
		InputStream in = cls.getResourceAsStream(name);
		if (null == in) {
			throw new FileNotFoundException(name);
		}
		try {
			InputStreamReader r = new InputStreamReader(in, TaggedWriter.ANSI);
			StringBuilder tmp = new StringBuilder();
			char[] buff = new char[1024];
			int l;
			while ((l = r.read(buff)) >= 0) {
				tmp.append(buff, 0, l);
			}
			return tmp.toString().replace("{ARROOT}", root);
		} finally {
			in.close();
		}
	}

}
