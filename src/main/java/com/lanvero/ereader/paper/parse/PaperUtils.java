/*
 * Reads newspaper data either from plain files or from entries in a zip archive: page XML becomes
 * a PageInfo and the config file becomes a list of Page, both through SaxXmlService, and images
 * become Bitmaps through BitmapFactory. Each method catches its own exceptions, prints them and
 * returns null instead.
 */
package com.lanvero.ereader.paper.parse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvero.ereader.paper.model.Page;
import com.lanvero.ereader.paper.model.PageInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PaperUtils {
	
	/**
	 * Opens the file and lets read_page_xml close it; a missing file or a parse error gives null.
	 */
	public static PageInfo readPage(String xmlPath) {
		InputStream is;
		PageInfo pageInfo = null;
		try {
			is = new FileInputStream(xmlPath);
			pageInfo = SaxXmlService.read_page_xml(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pageInfo;
	}

	/**
	 * Works like readPage but for the config file; read_Info_cfg closes the stream.
	 */
	public static List<Page> readPaper(String cfgPath) {
		InputStream is;
		List<Page> pageList = null;
		try {
			is = new FileInputStream(cfgPath);
			pageList = SaxXmlService.read_Info_cfg(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pageList;
	}
	
	/**
	 * BitmapFactory returns null when the file can't be decoded.
	 */
	public static Bitmap getPaperBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Here xmlPath is an entry name inside the archive, not a file path. read_page_xml closes the
	 * entry stream, and the zip is closed afterwards, also when the entry is missing or fails to parse.
	 */
	public static PageInfo readPage(String zipPath ,String xmlPath) {
		InputStream is;
		PageInfo pageInfo = null;
		try {
			ZipFile zf = new ZipFile(zipPath);
			try {
				// getEntry gives null for a name that is not in the archive; the exception that
				// follows lands in the catch, so the method returns null.
				ZipEntry ze = zf.getEntry(xmlPath);
				is = zf.getInputStream(ze);
				pageInfo = SaxXmlService.read_page_xml(is);
			} finally {
				zf.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pageInfo;
	}

	public static List<Page> readPaper(String zipPath ,String cfgPath) {
		InputStream is;
		List<Page> pageList = null;
		try {
			ZipFile zf = new ZipFile(zipPath);
			try {
				ZipEntry ze = zf.getEntry(cfgPath);
				is = zf.getInputStream(ze);
				pageList = SaxXmlService.read_Info_cfg(is);
			} finally {
				zf.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pageList;
	}
	/**
	 * Decodes an image entry of the archive, where path is an entry name; the entry stream is
	 * closed first, then the zip is closed in finally.
	 */
	public static Bitmap getPaperBitmap(String zipPath ,String path) {
		Bitmap bitmap = null;
		try {
			ZipFile zf = new ZipFile(zipPath);
			try {
				ZipEntry ze = zf.getEntry(path);
				InputStream is = zf.getInputStream(ze);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} finally {
				zf.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

}
