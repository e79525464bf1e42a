/*
 * Lists JDBC driver class names found in jar files under the home jdbc folder and the root lib
 * folder, reading each jar's java.sql.Driver service entry. The names go into a set, so a driver
 * present in both folders is sent only once. Each name is written under tag 1, in the set's
 * iteration order.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class GetDatabaseDrivers extends Request {
	static final int TAG_DRIVER_NAME = 1;

	public GetDatabaseDrivers(RequestHeader rq) {
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(result);
		Set<String> classes = new HashSet<String>();
		scanFolder(new File(Ini.HomePath, "jdbc"), classes);
		scanFolder(new File(Ini.RootPath, "lib"), classes);
		for (String s : classes)
			writer.putAnsi(TAG_DRIVER_NAME, s);
		writer.flush();
		sendResult(result.toByteArray());
	}

	private static void scanFolder(File dir, Collection<String> drivers) throws IOException {
		File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
		// listFiles returns null when the folder is missing or cannot be read, so that folder adds
		// nothing.
		if (files == null) {
			return;
		}
		for (File f : files) {
			JarFile jf = new JarFile(f);
			try {
				JarEntry je = jf.getJarEntry("META-INF/services/java.sql.Driver");
				if (je == null) {
					continue;
				}
				InputStream in = jf.getInputStream(je);
				try {
					StringBuilder tmp = new StringBuilder();
					int c = 0;
					// Each byte becomes one char, and the whole entry, once trimmed, becomes a
					// single string in the set.
					while ((c = in.read()) >= 0) {
						tmp.append((char) c);
					}
					drivers.add(tmp.toString().trim());
				} finally {
					in.close();
				}
			} finally {
				jf.close();
			}
		}
	}
}
