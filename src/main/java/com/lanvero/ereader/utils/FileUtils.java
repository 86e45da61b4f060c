package com.lanvero.ereader.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: delete, copy, and write the account backup text.
 */
public class FileUtils {

	/** Deletes the file (or empty folder) at path; false when nothing was deleted. */
	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/** The same as deleteFile. */
	public static boolean delete(String path) {
		return deleteFile(path);
	}

	/** Copies src to dst, replacing dst; false when src can't be read or dst written. */
	public static boolean copyFile(String src, String dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/** Writes content (UTF-8) to path, replacing the file; false on failure. */
	public static boolean writeAESFile(String content, String path) {
		if (content == null) {
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(content.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
