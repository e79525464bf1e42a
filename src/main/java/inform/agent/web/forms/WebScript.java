package inform.agent.web.forms;

import inform.adt.Strings;
import inform.agent.db.sql.QueryTokenizer;

import java.util.HashSet;
import java.util.Map;

// Script types and interfaces of form scripts, and detection of the script libraries a script uses.
public class WebScript {

	public enum ScriptType { ST_NONE, ST_SERVER_SIDE, ST_BROWSER_SIDE }

	// Collects the names of the script events of a form element.
	//
	public interface EventHolder { HashSet<String> getScriptEvents(HashSet<String> scripts); }

	public interface ScriptModule {
		public ScriptType getScriptType();

		public String getScriptModuleText();

		public String getScriptModuleName();
	}

	// Константы. ---------------------------------------------------------------------------------------------------

	// Script libraries; REQUIRE holds the module of each library at the same index.
	//
	static final String[] LIBS = {

		"Dates",

		"Strings",

		"DataTypes",

		"Colors",

		"FormatManager"
	};

	/**
	 * The order must match LIBS: REQUIRE[i] is the module of LIBS[i].
	 */
	static final String[] REQUIRE = {

		"static.wcl.libs.Dates",

		"static.wcl.libs.Strings",

		"static.wcl.libs.DataTypes",

		"static.wcl.libs.Colors",

		"static.wcl.libs.FormatManager",
	};

	// Puts the module of each library the script refers to into requiresJs, mapped to the library name.
	//
	public static void required(final String script, Map<String, String> requiresJs) {
		// A null or void script needs no libraries.
		if (Strings.isVoid(script)) return;

		Contains con = new Contains();
		for (int i = 0; i < LIBS.length; i++) {
			final String lib = LIBS[i];
			if (con.containsLib(lib, script))
				requiresJs.put(REQUIRE[i], lib);
		}
	}

	// Scans a script for a word that is a library name or a qualified name within the library.
	//
	private static class Contains {
		String lib;

		QueryTokenizer parser;

		// Flag "the library was found in the script".
		//
		boolean exists;

		QueryTokenizer.Token tokenType;

		private QueryTokenizer.Token processLib() {
			switch (tokenType) {
				case Word: do {
					// A word matches when it equals the library name, as in "Dates", or starts
					// with the name and a dot, as in "Dates.now"; "DatesX" does not match.
					exists = lib.equals(parser.value);
					if (exists || Strings.isVoid(parser.value)) break;

					// A qualified name: the library name followed by a dot.
					//
					exists = parser.value.startsWith(lib);
					if (exists) exists = (parser.value.length() > lib.length()) && (parser.value.charAt(lib.length()) == '.');
				} while (false); break;

				default: break;
			} return tokenType;
		}

		boolean containsLib(String lib, String script) {
			this.exists = false;

			this.lib = lib;
			// A new tokenizer is made for each library, so the script is scanned once for every
			// library.
			parser = new QueryTokenizer(script);
			tokenType = null;
			// Scanning stops at the first match or at end of input.
			while (tokenType != QueryTokenizer.Token.Eof) {
				tokenType = parser.nextToken();
				tokenType = processLib();
				if (exists) break;
			}

			return exists;
		}
	}
}
