import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Top-ten table kept in descending order. flags marks entries that have already been uploaded.
 */
final class HighScores implements Runnable {

	private int[] scores;
	private String[] names;
	boolean[] flags;
	private boolean marked;
	private int requestType;
	String errorMessage;
	String uploadResponse;
	private String downloadedData;

	/**
	 * Missing or short arrays give "-" with 0 in each slot. When scores and names are present,
	 * uploads must be too.
	 */
	private HighScores(int[] Scores, String[] Names, boolean[] uploads) {
		errorMessage = "";
		flags = new boolean[10];
		names = new String[10];
		scores = new int[10];

		marked = false;
		requestType = 0;
		for (int i = 0; i < 10; i++) {
			if ((Scores == null) || (Names == null) || (i >= Scores.length)
					|| (i >= Names.length)) {
				scores[i] = 0;
				names[i] = "-";
				flags[i] = false;
			} else {
				scores[i] = Scores[i];
				names[i] = Names[i];
				flags[i] = uploads[i];
			}
		}
	}

	/**
	 * Cancelling suppresses the callback of the request in flight. run clears the mark when that
	 * request ends.
	 */
	void cancel() {
		marked = true;
	}

	/**
	 * Only spaces become '+'. Every other character passes through as is.
	 */
	private String urlEncode(String in) {
		String urlIn = in;
		while (urlIn.indexOf(' ') != -1) {
			urlIn = urlIn.replace(' ', '+');
		}
		return urlIn;
	}

	void startDownload() {
		marked = false;
		requestType = 2;
		new Thread(this).start();
	}

	String getDownloadedData() {
		return downloadedData;
	}

	String getName(int Position) {
		if ((Position < 0) || (Position >= 10))
			return "-";
		return names[Position];
	}

	int getScore(int Position) {
		if ((Position < 0) || (Position >= 10))
			return -1;
		return scores[Position];
	}

	boolean qualifies(int Score) {
		// A score must strictly beat the tenth entry, so a tie does not enter.
		return Score > scores[9];
	}

	static HighScores load() {
		HighScores hs = deserialize(GameMidlet.readRecord("HighScores"));
		if (hs == null) {
			hs = new HighScores(null, null, null);
		}
		return hs;
	}

	/**
	 * Record layout: 10 ints, then 10 names as UTF-16 chars each ending in ';', then 10 booleans.
	 * A ';' inside a name would split it on reload.
	 */
	private byte[] serialize() {
		try {
			ByteArrayOutputStream bais = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bais);
			for (int i = 0; i < 10; i++) {
				dos.writeInt(scores[i]);
			}
			for (int i = 0; i < 10; i++) {
				dos.writeChars(names[i] + ';');
			}
			for (int i = 0; i < 10; i++) {
				dos.writeBoolean(flags[i]);
			}
			dos.close();
			byte[] result = bais.toByteArray();
			bais.close();
			return result;
		} catch (Exception ex) {
			return null;
		}
	}

	public void run() {
		HttpConnection cnc = null;
		int ch;
		try {
			StringBuffer sb = new StringBuffer();
			if (requestType == 1) {
				cnc = (HttpConnection) Connector.open("http://scores.example/hiscores/upload.php?" +
						"game=" + "Village" + "&name="
						+ urlEncode(urlEncode(getName(0))) + "&score="
						+ getScore(0) + "&platform="
						+ urlEncode(System.getProperty("microedition.platform"))
						+ "&conf="
						+ urlEncode(System.getProperty("microedition.configuration"))
						+ "&prof="
						+ urlEncode(System.getProperty("microedition.profiles")));
				InputStream instr = cnc.openDataInputStream();
				while ((ch = instr.read()) != -1) {
					// Each byte becomes one char, so the response is not decoded as UTF-8.
					sb.append((char) ch);
				}
				instr.close();
				cnc.close();
				uploadResponse = sb.toString();
				// An upload always sends entry 0 and marks it as uploaded.
				flags[0] = true;
				if (marked) {
					marked = false;
				} else {
					MainCanvas.instance.showScore();
				}
			} else {
				cnc = (HttpConnection) Connector.open(
						"http://scores.example/hiscores/download.php?"
								+ "game=" + "Village");
				InputStream instr = cnc.openDataInputStream();
				while ((ch = instr.read()) != -1) {
					sb.append((char) ch);
				}
				downloadedData = sb.toString();
				instr.close();
				cnc.close();
				if (marked) {
					marked = false;
				} else {
					MainCanvas.instance.showSaveInfo();
				}
			}
		} catch (Exception ex) {
			if (marked) {
				marked = false;
			} else {
				errorMessage = ex.toString();
				MainCanvas.instance.showPlayerCount();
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
		// Walks up past entries that are lower or equal, so the new score lands above equal
		// scores. Inserting 40 into 50, 40, 40, 30 puts it at index 1.
		for (i = 9; i > 0 && scores[i - 1] <= score; --i) {
		}
		// Shifts lower entries down one place, dropping the old tenth entry.
		for (int j = 9; j > i; --j) {
			scores[j] = scores[j - 1];
			names[j] = names[j - 1];
			flags[j] = flags[j - 1];
		}
		scores[i] = score;
		names[i] = name;
		flags[i] = false;
		// The table is saved at once, and the result of save is ignored.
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
			boolean[] flags = new boolean[10];
			StringBuffer sb = new StringBuffer();
			char ch;
			for (int i = 0; i < scores.length; i++) {
				scores[i] = dis.readInt();
			}
			for (int i = 0; i < names.length; i++) {
				sb.delete(0, sb.length());
				while ((ch = dis.readChar()) != ';') {
					sb.append((char) ch);
				}
				names[i] = sb.toString();
				if (names[i].length() > 10) {
					names[i] = names[i].substring(0, 10);
				}
			}
			for (int i = 0; i < scores.length; i++) {
				flags[i] = dis.readBoolean();
			}
			dis.close();
			bais.close();
			return new HighScores(scores, names, flags);
		} catch (Exception ex) {
			// Any malformed or short record gives null, and load then falls back to an empty
			// table.
			return null;
		}
	}

	void startUpload() {
		marked = false;
		requestType = 1;
		new Thread(this).start();
	}
}
