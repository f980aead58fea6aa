/*
 * A HashMap that saves itself to a file on external storage with Java serialization after every
 * put, and that getMap rebuilds from that file. Both methods build the same path from
 * UPLOAD_SAVE_PATH, the package name and UPLOAD_SAVE_FILE_NAME, so the two static path fields
 * decide where data is read and written. Reading only accepts class names from java.lang,
 * java.util or this class's own package, and rejects proxy classes. A missing file, or any caught
 * failure while reading, yields a new empty map bound to the package name.
 */
package com.ZaldaTo.common;

import android.os.Environment;

import com.ZaldaTo.common.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetadataMap<T, V> extends HashMap<T, V> {
	private static final long serialVersionUID = 5572317376625762951L;

	private static final String TAG = MetadataMap.class.getSimpleName();

	// 当前sd卡的路径
	private static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * Public and non-final, and read at call time by both getMap and saveMap, so changing it moves
	 * both the load and the save location.
	 */
	public static String UPLOAD_SAVE_PATH = SDCARD_PATH + File.separator + "youshixiu" + File.separator;

	/**
	 * Begins with a separator and is appended straight after the package name, so package "a.b"
	 * gives SDCARD_PATH + "/youshixiu/" + "/" + "a.b" + "/metadata.tmp".
	 */
	public static String UPLOAD_SAVE_FILE_NAME = "/metadata.tmp";

	private static boolean DEBUG = false;

	/**
	 * Selects the per-package subdirectory; when null, saveMap writes nothing.
	 */
	private String packageName;

	public MetadataMap(String packageName) {
		super();
		this.packageName = packageName;
	}

	@Override
	public V put(T key, V value) {
		// The whole map is rewritten to disk on each put, even when the key already held an equal
		// value; the previous value is still returned as HashMap returns it.
		V v = super.put(key, value);
		saveMap(packageName);
		return v;
	}

	public static MetadataMap<String,List<Metadata>> getMap(String packageName){
		LogUtils.d(TAG, "getMap start packageName = " + packageName);

		String filePath = UPLOAD_SAVE_PATH + File.separator + packageName + UPLOAD_SAVE_FILE_NAME;
		LogUtils.d(TAG, "getMap read path = " + filePath);

		File f = new File(filePath);
		// No file is created here; the first put on the returned map writes it.
		if (!f.exists()) {
			LogUtils.e(TAG, "getMap file not exists");
			return new MetadataMap<String,List<Metadata>>(packageName);
		}

		FileInputStream fin = null;
		ObjectInputStream oin = null;
		try {
			fin = new FileInputStream(f);
			oin = new ObjectInputStream(fin) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Every class descriptor in the stream, the map itself and each nested key and
					// value type, must pass this name check before it is loaded.
					if (!isAllowedClassName(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in metadata file");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("Proxy classes are not expected in metadata file");
				}
			};
			// The cast only checks that the object is a MetadataMap; the key and value types
			// inside are not verified.
			MetadataMap<String,List<Metadata>> returnMap = (MetadataMap<String,List<Metadata>>) (oin.readObject());
			if (DEBUG) {
				if (returnMap != null)
					LogUtils.d(TAG, "getMap is done value = " + returnMap.toString());
			}
			return returnMap;
		} catch (FileNotFoundException e) {
			LogUtils.e(TAG, "getMap FileNotFoundException" + e.getMessage());
		} catch (StreamCorruptedException e) {
			LogUtils.e(TAG, "getMap StreamCorruptedException" + e.getMessage());
		} catch (IOException e) {
			LogUtils.e(TAG, "getMap IOException" + e.getMessage());
		} catch (ClassNotFoundException e) {
			LogUtils.e(TAG, "getMap ClassNotFoundException" + e.getMessage());
		} finally {
			try {
				if (fin != null)
					fin.close();
				if (oin != null)
					oin.close();
			} catch (IOException e) {
				LogUtils.e(TAG, "getMap close stream IOException" + e.getMessage());
			}
		}
		// Reached after any caught exception, so callers get an empty map instead of an error.
		return new MetadataMap<String,List<Metadata>>(packageName);
	}

	/**
	 * Strips array markers, then matches the exact package. "[[Ljava.lang.String;" loses two '['
	 * and becomes "java.lang.String", package "java.lang", so it is allowed. "[I" leaves "I" of
	 * length 1, a primitive array, so it is allowed. A subpackage such as java.util.concurrent
	 * does not match, and a name with no dot has package "", which matches none of the three.
	 */
	private static boolean isAllowedClassName(String name) {
		int start = 0;
		while (start < name.length() && name.charAt(start) == '[') {
			start++;
		}
		String element = name.substring(start);
		if (start > 0) {
			if (element.length() == 1) {
				return true;
			}
			if (element.startsWith("L") && element.endsWith(";")) {
				element = element.substring(1, element.length() - 1);
			}
		}
		int dot = element.lastIndexOf('.');
		String pkg = dot < 0 ? "" : element.substring(0, dot);
		// The allowed own package comes from this class's runtime name, so it follows the class if
		// it moves.
		String ownName = MetadataMap.class.getName();
		String ownPkg = ownName.substring(0, ownName.lastIndexOf('.'));
		return "java.lang".equals(pkg) || "java.util".equals(pkg) || ownPkg.equals(pkg);
	}

	private void saveMap(String packageName) {
		if (DEBUG)
			LogUtils.d(TAG, "saveMap start value = " + toString());

		if (packageName == null) {
			LogUtils.e(TAG, "saveMap packageName == null");
			return;
		}

		File sDir = new File(UPLOAD_SAVE_PATH + File.separator + packageName);
		if (!sDir.exists()) {
			sDir.mkdirs();
		}

		String filePath = UPLOAD_SAVE_PATH + File.separator + packageName + UPLOAD_SAVE_FILE_NAME;

		LogUtils.d(TAG, "saveMap save path = " + filePath);

		File f = new File(filePath);
		// If the file cannot be created, the save is abandoned and the failure is only logged at
		// debug level.
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				LogUtils.d(TAG, "saveMap createNewFile IOException = " + e.getMessage());
				return;
			}
		}

		FileOutputStream fout = null;
		ObjectOutputStream oos = null;
		try {
			// Opening the stream truncates an existing file, so each save replaces the whole
			// previous content.
			fout = new FileOutputStream(f);
			oos = new ObjectOutputStream(fout);
			// Serializes the packageName field together with all entries, so each key and value
			// must be Serializable; otherwise the resulting IOException is only logged.
			oos.writeObject(this);
			oos.flush();
			LogUtils.d(TAG, "saveMap is done");
		} catch (FileNotFoundException e) {
			LogUtils.e(TAG, "saveMap " + e.getMessage());
		} catch (StreamCorruptedException e) {
			LogUtils.e(TAG, "saveMap " + e.getMessage());
		} catch (IOException e) {
			LogUtils.e(TAG, "saveMap " + e.getMessage());
		} finally {
			try {
				if (fout != null)
					fout.close();
				if (oos != null)
					oos.close();
			} catch (IOException e) {
				LogUtils.e(TAG, "saveMap " + e.getMessage());
			}
		}
	}

	@Override
	public String toString() {
		// An empty map with package "x" gives "MetadataMap [packageName=x{}", and one entry k=v
		// gives "MetadataMap [packageName=x{k=v}]".
		String str = "MetadataMap [packageName=" + packageName;
		if (isEmpty())
			return str + "{}";

		StringBuilder buffer = new StringBuilder(size() * 28);
		buffer.append('{');
		Iterator<Entry<T, V>> it = entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<T, V> entry = it.next();
			T key = entry.getKey();
			// Printing "(this Map)" for a self-reference stops toString from recursing forever.
			if (key != this)
				buffer.append(key);
			else
				buffer.append("(this Map)");
			buffer.append('=');
			V value = entry.getValue();
			if (value != this)
				buffer.append(value);
			else
				buffer.append("(this Map)");
			if (it.hasNext())
				buffer.append(", ");
		}
		buffer.append("}]");
		return str + buffer.toString();
	}
}
