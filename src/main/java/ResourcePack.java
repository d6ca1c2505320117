/*
 * Finds images by name, first as standalone /name.png resources and otherwise in the res.pak
 * bundle, which is read whole and decoded into memory on first need.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourcePack {

	private static int count;

	private static String[] names;

	private static Image[] images;

	public static void loadResourcePack() {
		try {
			InputStream inputStream = GameMidlet.instance.getClass().getResourceAsStream("res.pak");
			DataInputStream dataStream = new DataInputStream(inputStream);
			count = dataStream.readInt();
			byte[] buffer = new byte[20];
			names = new String[count];
			int[] offsets = new int[count];
			int[] sizes = new int[count];
			images = new Image[count];
			// The header is a count, then for each entry a 20-byte padded name, an offset and a
			// size.
			for (int i = 0; i < count; i++) {
				dataStream.readFully(buffer);
				names[i] = new String(buffer).trim();
				offsets[i] = dataStream.readInt();
				sizes[i] = dataStream.readInt();
			}
			// Image bytes follow in entry order and are read sequentially, so the offsets are not
			// used.
			for (int i = 0; i < count; i++) {
				byte[] bytes = new byte[sizes[i]];
				dataStream.readFully(bytes);
				images[i] = Image.createImage(bytes, 0, bytes.length);
			}
			dataStream.close();
			dataStream = null;
			inputStream = null;
		} catch (Exception e) {
		}
	}

	public static Image getImage(String name) {
		try {
			try {
				return Image.createImage("/" + name + ".png");
			} catch (IOException e) {
				return findImage(name);
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static Image findImage(String name) throws Exception {
		try {
			if (names == null)
				loadResourcePack();
			// Names in the pack carry the .png suffix, so "logo" and "logo.png" both match.
			if (!name.endsWith(".png")) {
				name += ".png";
			}
			for (int i = 0; i < count; i++) {
				if (name.equals(names[i])) {
					if (images[i] == null) {
						System.out.println("Image is not loaded! " + name);
					}
					return images[i];
				}
			}
		} catch (Exception e) {
		}
		// The result is null here, or from getImage on any other failure.
		System.out.println("Image not found! " + name);
		return null;
	}

}
