package com.selvimex.npaper.file_manager;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts every entry of a zip file, folders included, under a destination folder.
 */
public class Unzip {
	private String zipPath;
	private String destDir;

	public Unzip(String zipPath, String destDir) {
		this.zipPath = zipPath;
		this.destDir = destDir;
	}

	/**
	 * Returns 1 when every entry was extracted, 0 when the zip is missing or corrupt.
	 */
	public int unzip() {
		try {
			ZipFile zip = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			byte[] data = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				FileOutputStream out = new FileOutputStream(target);
				int count;
				while ((count = in.read(data)) != -1) {
					out.write(data, 0, count);
				}
				out.close();
				in.close();
			}
			zip.close();
			return 1;
		} catch (Exception e) {
			Log.e("npaper", "cannot unzip " + zipPath, e);
			return 0;
		}
	}
}
