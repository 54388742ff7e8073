package cn.com.talvevo.mctk.common.util.file;

import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Files in the SDK's working folder.
 */
public final class FileUtil {

	private FileUtil() {
	}

	/** CACHEDIR/alias+suffix. */
	public static String buildFilePathByChdir(String alias, String suffix) {
		return PNXConfigConstant.CACHEDIR + File.separator + alias + suffix;
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).isFile();
	}

	/** Deletes a file; false when there was none or it could not be deleted. */
	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}

	/** A Base64 alias as a file name: "/" becomes "-". */
	public static String convertBase64Biagonal(String alias) {
		return alias == null ? null : alias.replace("/", "-");
	}

	/** The files in dir whose names end with ext; empty when there are none. */
	public static File[] loadFilesByEXT(String dir, String ext) {
		File[] files = new File(dir).listFiles(f -> f.isFile() && f.getName().endsWith(ext));
		return files == null ? new File[0] : files;
	}

	/** The names, without ext, of the files in dir whose names end with ext. */
	public static List<String> findFileName(String dir, String ext) {
		List<String> names = new ArrayList<>();
		for (File f : loadFilesByEXT(dir, ext)) {
			names.add(f.getName().substring(0, f.getName().length() - ext.length()));
		}
		return names;
	}
}
