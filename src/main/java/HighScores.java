/*
 * Keeps a ten-slot high-score table sorted from highest to lowest, stores it as a record named
 * HighScores, and exchanges scores with a web service on a background thread. load reads the
 * stored record back, or starts an empty table if it cannot. addScore inserts a score and saves at
 * once. startUpload and startDownload set requestType and start run on a new thread. run reports
 * back through MainCanvas callbacks unless cancel was called first, and each start call clears the
 * cancelled flag again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Top-ten table kept in descending order. uploaded marks entries that have already been sent.
 */
final class HighScores implements Runnable {

	private int[] scores;
	private String[] names;
	boolean[] uploaded;
	private boolean cancelled;
	private int requestType;
	String errorMessage;
	String uploadResponse;
	private String downloadedData;

	/**
	 * Slots without stored data get score 0, name "-" and no upload mark. storedUploads is indexed
	 * whenever the other two arrays are present, so callers pass all three arrays or none.
	 */
	private HighScores(int[] storedScores, String[] storedNames, boolean[] storedUploads) {
		errorMessage = "";
		uploaded = new boolean[10];
		names = new String[10];
		scores = new int[10];

		cancelled = false;
		requestType = 0;
		for (int i = 0; i < 10; i++) {
			if ((storedScores == null) || (storedNames == null) || (i >= storedScores.length)
					|| (i >= storedNames.length)) {
				scores[i] = 0;
				names[i] = "-";
				uploaded[i] = false;
			} else {
				scores[i] = storedScores[i];
				names[i] = storedNames[i];
				uploaded[i] = storedUploads[i];
			}
		}
	}

	void cancel() {
		cancelled = true;
	}

	private String urlEncode(String in) {
		String urlIn = in;
		while (urlIn.indexOf(' ') != -1) {
			urlIn = urlIn.replace(' ', '+');
		}
		return urlIn;
	}

	void startDownload() {
		cancelled = false;
		requestType = 2;
		new Thread(this).start();
	}

	String getDownloadedData() {
		return downloadedData;
	}

	String getName(int position) {
		if ((position < 0) || (position >= 10))
			return "-";
		return names[position];
	}

	int getScore(int position) {
		if ((position < 0) || (position >= 10))
			return -1;
		return scores[position];
	}

	/**
	 * The test is strictly greater than the tenth score, so an all-zero table rejects a score of
	 * 0, and a score tied with last place is not entered.
	 */
	boolean qualifies(int score) {
		return score > scores[9];
	}

	static HighScores load() {
		HighScores hs = deserialize(GameMidlet.readRecord("HighScores"));
		if (hs == null) {
			hs = new HighScores(null, null, null);
		}
		return hs;
	}

	/**
	 * Layout is ten ints, then each name as UTF-16 chars ended by ';', then ten booleans;
	 * deserialize reads them back in the same order.
	 */
	private byte[] serialize() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < 10; i++) {
				dos.writeInt(scores[i]);
			}
			for (int i = 0; i < 10; i++) {
				dos.writeChars(names[i] + ';');
			}
			for (int i = 0; i < 10; i++) {
				dos.writeBoolean(uploaded[i]);
			}
			dos.close();
			byte[] result = baos.toByteArray();
			baos.close();
			return result;
		} catch (Exception ex) {
			return null;
		}
	}

	public void run() {
		HttpConnection connection = null;
		int ch;
		try {
			StringBuffer sb = new StringBuffer();
			// requestType 1 sends only the current top entry; any other value downloads the shared
			// list. Each reply byte is cast straight to char, so no character decoding is applied.
			if (requestType == 1) {
				connection = (HttpConnection) Connector.open("http://scores.example/hiscores/upload.php?" +
						"game=" + "Village" + "&name="
						+ urlEncode(urlEncode(getName(0))) + "&score="
						+ getScore(0) + "&platform="
						+ urlEncode(System.getProperty("microedition.platform"))
						+ "&conf="
						+ urlEncode(System.getProperty("microedition.configuration"))
						+ "&prof="
						+ urlEncode(System.getProperty("microedition.profiles")));
				InputStream instr = connection.openDataInputStream();
				while ((ch = instr.read()) != -1) {
					sb.append((char) ch);
				}
				instr.close();
				connection.close();
				uploadResponse = sb.toString();
				// The mark is set in memory only and reaches storage on the next save.
				uploaded[0] = true;
				if (cancelled) {
					cancelled = false;
				} else {
					MainCanvas.instance.showUploadReply();
				}
			} else {
				connection = (HttpConnection) Connector.open(
						"http://scores.example/hiscores/download.php?"
								+ "game=" + "Village");
				InputStream instr = connection.openDataInputStream();
				while ((ch = instr.read()) != -1) {
					sb.append((char) ch);
				}
				downloadedData = sb.toString();
				instr.close();
				connection.close();
				if (cancelled) {
					cancelled = false;
				} else {
					MainCanvas.instance.showWorldScores();
				}
			}
		} catch (Exception ex) {
			// A cancelled request ends without a message; otherwise the exception text is kept in
			// errorMessage for the error screen.
			if (cancelled) {
				cancelled = false;
			} else {
				errorMessage = ex.toString();
				MainCanvas.instance.showConnectionError();
			}
			ex.printStackTrace();
			System.out.println("exception: " + ex.toString());
		}
	}

	static boolean save(HighScores highScores) {
		byte[] data = highScores.serialize();
		if (data == null) {
			return false;
		}
		return GameMidlet.writeRecord("HighScores", data);
	}

	boolean addScore(int score, String name) {
		if (!qualifies(score)) {
			return false;
		}
		int i;
		// The loop walks upward past every entry less than or equal to the new score, so a tie
		// places the new score ahead. Example: with scores 50, 40, 30 and a new score of 40, it
		// stops at i = 1; the old 40 shifts to slot 2 and the tenth entry drops off.
		for (i = 9; i > 0 && scores[i - 1] <= score; --i) {
		}
		for (int j = 9; j > i; --j) {
			scores[j] = scores[j - 1];
			names[j] = names[j - 1];
			uploaded[j] = uploaded[j - 1];
		}
		scores[i] = score;
		names[i] = name;
		uploaded[i] = false;
		HighScores.save(this);
		return true;
	}

	private static HighScores deserialize(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			int[] scores = new int[10];
			String[] names = new String[10];
			boolean[] uploaded = new boolean[10];
			StringBuffer sb = new StringBuffer();
			char ch;
			for (int i = 0; i < scores.length; i++) {
				scores[i] = dis.readInt();
			}
			for (int i = 0; i < names.length; i++) {
				sb.delete(0, sb.length());
				// Each name is read up to its ';' terminator and cut to ten characters. A short or
				// malformed record throws here, and load then starts an empty table.
				while ((ch = dis.readChar()) != ';') {
					sb.append(ch);
				}
				names[i] = sb.toString();
				if (names[i].length() > 10) {
					names[i] = names[i].substring(0, 10);
				}
			}
			for (int i = 0; i < scores.length; i++) {
				uploaded[i] = dis.readBoolean();
			}
			dis.close();
			bais.close();
			return new HighScores(scores, names, uploaded);
		} catch (Exception ex) {
			return null;
		}
	}

	void startUpload() {
		cancelled = false;
		requestType = 1;
		new Thread(this).start();
	}
}
