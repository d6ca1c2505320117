/*
 * Loads game images, first as standalone PNG resources and otherwise from one packed resource
 * file. The pack is decoded once into parallel static arrays of names and images that share an
 * index. Packed lookups scan the names in order, and the pack is loaded lazily on the first packed
 * lookup.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader {

	private static int count;
	private static String[] names;
	private static Image[] images;
	
	public static void loadPack() {
		try {
			InputStream is = GameMidlet.instance.getClass().getResourceAsStream("res.pak");
			DataInputStream dis = new DataInputStream(is);
			// Each directory entry stores its name in a fixed 20-byte field, which is trimmed of
			// padding.
			int nameLen = 20; 
			count = dis.readInt();
			byte bName[] = new byte[nameLen];
			names = new String[count];
			int[] offsets = new int[count];
			int[] lengths = new int[count];
			images = new Image[count];
			for (int i = 0; i < count; i++) {
				dis.readFully(bName);
				names[i] = (new String(bName)).trim();
				offsets[i] = dis.readInt();
				lengths[i] = dis.readInt();
			}

			// Image data follows the directory and is read back to back in directory order, using
			// only each entry's length.
			for (int i = 0; i < count; i++) {
				byte[] bData = new byte[lengths[i]];
				dis.readFully(bData);
				images[i] = Image.createImage(bData, 0, bData.length);
			}

			dis.close();
			is = null;
			dis = null;		
		} catch (Exception e) { }
	}
	
	private static Image loadPackedImage(String name) throws Exception {
		try {
			if (names == null) {
				loadPack();
			}
			// A name such as "hero" becomes "hero.png" so it matches the stored names.
			if (!name.endsWith(".png")) {
				name = name + ".png";
			}
			for (int i = 0; i < count; i++) {
				if (name.equals(names[i])) {
					if (images[i] == null) {
						System.out.println("Image is not loaded! " + name);
					}
					return images[i];
				}
			}
		} catch (Exception e) {}
		System.out.println("Image not found! " + name);
		return null;
	}
	
	public static Image loadImage(String name) {
		try {
			try {
				return Image.createImage(new StringBuffer("/").append(name).append(".png").toString());
			}
			catch(IOException e) {
				// fall back to the packed resource file
				return loadPackedImage(name);
			}
		} catch (Exception ex){}
		return null;
	}

}
