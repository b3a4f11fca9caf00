package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * The datapack index (DatapackCatalog) and the download of one pack into the RecordStore, where
 * ResourceLoader serves it. A pack's main file (its index URL) is a manifest: one file name a
 * line, relative to the manifest, with DatapackCatalog.parseLines' rules. "0.txt", "1.txt" and
 * "2.txt" are the category 0, 1 and 2 records, "<name>.png" the image <name>, "audio/<x>.amr" a
 * sound. Every file is kept under its listed name in the RecordStore "pack<slot>".
 */
public class PackLoader {
	public DatapackCatalog catalog = new DatapackCatalog();
	/** 0 while running, 1 done, 2 failed. */
	public int status;
	/** 0..100. */
	public int progress;

	/** The slots of the server's index, or null when it cannot be read. */
	public int[] readIndex() {
		try {
			catalog.loadIndex();
			return catalog.getLoadedIndices();
		} catch (Exception e) {
			return null;
		}
	}

	public String getPackName(int slot) {
		return catalog.getName(slot);
	}

	public String getPackPath(int slot) {
		return catalog.getUrl(slot);
	}

	/** Downloads the manifest and its files, then replaces pack slot in the RecordStore. */
	public void loadPack(int slot) throws Exception {
		status = 0;
		progress = 0;
		// Every file is fetched before the old store is touched, so a download that throws leaves
		// the installed pack as it was.
		String[] files = catalog.parseLines(download(catalog.getUrl(slot)));
		byte[][] contents = new byte[files.length][];
		for (int i = 0; i < files.length; i++) {
			contents[i] = download(catalog.getFileUrl(slot, files[i]));
			// Downloads fill 0..90. With 3 files, progress reads 30, 60 and 90, and it reaches 100
			// only once the store is written.
			progress = (i + 1) * 90 / files.length;
		}
		try {
			// Deleted first so records of the old pack do not stay beside the new ones; a store
			// that does not exist yet throws, which is ignored.
			RecordStore.deleteRecordStore(ResourceLoader.storeName(slot));
		} catch (Exception e) {
		}
		RecordStore store = RecordStore.openRecordStore(ResourceLoader.storeName(slot), true);
		try {
			for (int i = 0; i < files.length; i++) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				// This is the layout ResourceLoader.readFile reads back: the name as writeUTF,
				// then the bytes to the end of the record.
				out.writeUTF(files[i]);
				out.write(contents[i]);
				out.close();
				byte[] record = bytes.toByteArray();
				store.addRecord(record, 0, record.length);
			}
		} finally {
			store.closeRecordStore();
		}
		progress = 100;
		status = 1;
	}

	private static byte[] download(String url) throws Exception {
		HttpConnection connection = DatapackCatalog.openConnection(url);
		try {
			return ResourceLoader.readAll(connection.openInputStream());
		} finally {
			connection.close();
		}
	}
}
