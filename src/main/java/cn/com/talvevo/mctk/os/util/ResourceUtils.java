package cn.com.talvevo.mctk.os.util;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a folder of the app's assets.
 */
public class ResourceUtils {

	private final Resources resources;

	private final String dir;

	private final boolean sorted;

	/**
	 * @param dir    the assets folder
	 * @param sorted whether getFiles returns the names in alphabetical order
	 */
	public ResourceUtils(Resources resources, String dir, boolean sorted) {
		this.resources = resources;
		this.dir = dir;
		this.sorted = sorted;
	}

	/** The file names in the folder; empty when it is missing or unreadable. */
	public String[] getFiles() {
		try {
			String[] names = resources.getAssets().list(dir);
			if (names == null) {
				return new String[0];
			}
			if (sorted) {
				Arrays.sort(names);
			}
			return names;
		} catch (IOException e) {
			return new String[0];
		}
	}

	/** Opens an asset by its path inside the assets. */
	public InputStream getDataByFileName(Resources res, String path) throws IOException {
		return res.getAssets().open(path);
	}
}
