package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves images, sound streams and data records from the jar and from the data packs kept in the
 * RecordStore. Pack 0 is built in: its category files are /resources/pack0/<category>.txt and its
 * images /images/<name>.png. A downloaded pack <id> is the RecordStore "pack<id>"; each of its
 * records holds one file: the file name (writeUTF), then the file's bytes.
 */
public class ResourceLoader {
	public static ResourceLoader instance;
	public GameFacade facade;
	public ActorList actorList;

	public ResourceLoader() {
		instance = this;
	}

	public void setup(GameFacade facade, ActorList actorList) {
		this.facade = facade;
		this.actorList = actorList;
	}

	/** A jar image: /images/<name>.png, or the jar path itself when name starts with '/'. */
	public Image loadImage(String name) {
		String path = name.startsWith("/") ? name : "/images/" + name + ".png";
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * An image of a data pack: pack 0 from the jar, other packs from the RecordStore (the jar image
	 * when the pack lacks it). Scaled to scalePercent unless it is 100; smooth picks the forward
	 * mapping of RenderUtil.scaleImage.
	 */
	public Image loadImage(String name, int packId, int scalePercent, boolean smooth) {
		Image image = null;
		if (packId != 0) {
			byte[] data = readFile(packId, name + ".png");
			if (data != null) {
				try {
					image = Image.createImage(data, 0, data.length);
				} catch (Exception e) {
					image = null;
				}
			}
		}
		// A pack image that is missing or cannot be decoded falls back to the jar image of the
		// same name.
		if (image == null) image = loadImage(name);
		if (image == null || scalePercent == 100) return image;
		int w = image.getWidth();
		int h = image.getHeight();
		// Each side scales on its own and never drops below 1: 40 by 30 at 150 gives 60 by 45, and
		// 3 pixels at 10 gives 1.
		int tw = Math.max(1, w * scalePercent / 100);
		int th = Math.max(1, h * scalePercent / 100);
		return RenderUtil.scaleImage(image, 0, 0, w, h, tw, th, smooth);
	}

	/** A jar file ("audio/x.amr" → /audio/x.amr), else the file of that name in an installed pack. */
	public DataInputStream openStream(String name) {
		// The jar is tried first, so a jar file hides a pack file of the same name; packs are then
		// tried in ascending id and the first hit wins.
		InputStream in = getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name);
		if (in != null) return new DataInputStream(in);
		int[] packs = getInstalledPacks();
		for (int i = 0; i < packs.length; i++) {
			byte[] data = readFile(packs[i], name);
			if (data != null) return new DataInputStream(new ByteArrayInputStream(data));
		}
		return null;
	}

	/** The ids of the packs that hold the given category: 0 and every installed pack with <category>.txt. */
	public int[] getRecordIds(int category) {
		Vector ids = new Vector();
		// Pack 0 is listed even when its jar file is absent; readRecord then returns null for it.
		ids.addElement(new Integer(0));
		int[] packs = getInstalledPacks();
		for (int i = 0; i < packs.length; i++) {
			// A store named "pack0" is skipped, so 0 is never listed twice.
			if (packs[i] != 0 && readFile(packs[i], category + ".txt") != null) ids.addElement(new Integer(packs[i]));
		}
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) result[i] = ((Integer) ids.elementAt(i)).intValue();
		return result;
	}

	/** Everything left in the stream, which is then closed. */
	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
		in.close();
		return out.toByteArray();
	}

	/** The bytes of the given category of pack packId, or null. */
	public byte[] readRecord(int category, int packId) {
		if (packId == 0) {
			InputStream in = getClass().getResourceAsStream("/resources/pack0/" + category + ".txt");
			if (in == null) return null;
			try {
				return readAll(in);
			} catch (Exception e) {
				return null;
			}
		}
		return readFile(packId, category + ".txt");
	}

	/** The ids of packIds for which no pack is installed (pack 0 is always there). */
	public int[] findMissingPacks(int[] packIds) {
		int[] installed = getInstalledPacks();
		Vector missing = new Vector();
		for (int i = 0; i < packIds.length; i++) {
			boolean found = packIds[i] == 0;
			// Pack 0 counts as present without a lookup.
			for (int j = 0; j < installed.length && !found; j++) found = installed[j] == packIds[i];
			if (!found) missing.addElement(new Integer(packIds[i]));
		}
		int[] result = new int[missing.size()];
		for (int i = 0; i < result.length; i++) result[i] = ((Integer) missing.elementAt(i)).intValue();
		return result;
	}

	/** Deletes the downloaded pack packId (the confirmed choice of ChoiceScreen mode 2). */
	public void deletePack(int packId) {
		if (packId == 0) return;
		try {
			RecordStore.deleteRecordStore(storeName(packId));
		} catch (Exception e) {
		}
	}

	public static String storeName(int packId) {
		return "pack" + packId;
	}

	/** The ids of the packs kept in the RecordStore, ascending. */
	public int[] getInstalledPacks() {
		// MIDP returns null here when the suite has no record stores.
		String[] names = RecordStore.listRecordStores();
		Vector ids = new Vector();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (!names[i].startsWith("pack")) continue;
				try {
					// Names whose rest is not a number, such as "packs", throw here and are
					// skipped.
					int id = Integer.parseInt(names[i].substring(4));
					int at = 0;
					while (at < ids.size() && ((Integer) ids.elementAt(at)).intValue() < id) at++;
					ids.insertElementAt(new Integer(id), at);
				} catch (Exception e) {
				}
			}
		}
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) result[i] = ((Integer) ids.elementAt(i)).intValue();
		return result;
	}

	/** The bytes of file fileName of the downloaded pack packId, or null. */
	public byte[] readFile(int packId, String fileName) {
		RecordStore store = null;
		try {
			// With false, a missing pack is not created: openRecordStore throws and the result is
			// null.
			store = RecordStore.openRecordStore(storeName(packId), false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				byte[] record = records.nextRecord();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				// Records are read in enumeration order, and the first with the matching name
				// wins.
				if (!fileName.equals(in.readUTF())) continue;
				// On a byte array stream, available is exactly the rest of the record, which is
				// the file's bytes.
				byte[] data = new byte[in.available()];
				in.readFully(data);
				return data;
			}
		} catch (Exception e) {
		} finally {
			try {
				// Closed on every path, both after a file is found and after an exception.
				if (store != null) store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return null;
	}
}
