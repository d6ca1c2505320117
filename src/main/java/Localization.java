/*
 * Picks the language used for text and loads that language's string tables. setLocale must run
 * before loadStrings, since the file name includes currentLocale. On its first call setLocale
 * reads the language list, then tries the requested code, the x-default-locale application
 * property, the device locale and finally the first listed language.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class Localization {

	static int languageCount = 5;

	static String[] languageNames;
	static String currentLocale;
	static String[] localeCodes;

	private static void loadLanguages() {
		InputStream stream = GameMidlet.instance.getClass().getResourceAsStream("/languages.txt");
		DataInputStream reader = new DataInputStream(stream);
		String line = null;

		try {
			// Only the first 200 bytes of languages.txt are read, decoded as ISO8859_1.
			byte[] buf = new byte[200];
			reader.read(buf);
			line = new String(buf, "ISO8859_1");
			reader.close();
		} catch (Exception e) {
		}

		languageNames = new String[languageCount];
		localeCodes = new String[languageCount];

		// Each line is Name,code: the name before the first comma and the two characters after it.
		// A line without a comma stops the loop and sets languageCount to the entries read, so
		// "English,en\nDeutsch,de" gives 2.
		for (int i = 0; i < languageCount; i++) {
			if (line.indexOf(',') == -1) {
				languageCount = i;
				break;
			}
			localeCodes[i] = line.substring(line.indexOf(',') + 1, line.indexOf(',') + 3);
			languageNames[i] = line.substring(0, line.indexOf(','));
			line = line.indexOf('\n') == -1 ? "" : line.substring(line.indexOf('\n') + 1, line.length());
		}

	}

	static String[] loadStrings(String filename) {
		InputStream stream = null;
		try {
			byte[] buf = new byte[1000];

			stream = GameMidlet.instance.getClass().getResourceAsStream(
					"/" + filename + "." + currentLocale + ".txt");
			DataInputStream input = new DataInputStream(stream);

			int i = 0, ch;

			// The first header line holds the number of strings; the second header line is read
			// and discarded.
			while ((ch = input.read()) != '\n') {
				buf[i++] = (byte) ch;
			}

			int size = Integer.parseInt(new String(buf, 0, i, "UTF-8").trim());

			String[] strings = new String[size];

			i = 0;
			while ((ch = input.read()) != '\n') {
				buf[i++] = (byte) ch;
			}

			new String(buf, 0, i, "UTF-8").trim();

			for (int j = 0; j < size; j++) {
				i = 0;
				try {
					// Each line may hold up to 1000 bytes; end of file also ends a line.
					while ((ch = input.read()) != '\n' && ch != -1) {
						buf[i++] = (byte) ch;
					}
				} catch (IOException e) {
				}
				strings[j] = new String(buf, 0, i, "UTF-8").trim();
			}

			return strings;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}

		return null;
	}

	static void setLocale(String locale) {
		if (languageNames == null)
			loadLanguages();
		if (locale != null) {
			for (int i = 0; i < languageCount; i++) {
				if (locale.equals(localeCodes[i])) {
					currentLocale = locale;
					return;
				}
			}
		}
		String defaultLocale = GameMidlet.instance.getAppProperty("x-default-locale");

		if (defaultLocale != null)
		for (int i = 0; i < languageCount; i++) {
			if (defaultLocale.equals(localeCodes[i])) {
				currentLocale = defaultLocale;
				return;
			}
		}
		
		String phoneLocale = System.getProperty("microedition.locale");
		if (phoneLocale != null) {
			// Only the language part counts: "de-DE" is matched as "de".
			String twoLetterLocale = phoneLocale.substring(0, 2);
			for (int i = 0; i < languageCount; i++) {
				if (twoLetterLocale.equals(localeCodes[i])) {
					currentLocale = twoLetterLocale;
					return;
				}
			}
		}
		currentLocale = localeCodes[0];
	}

}
