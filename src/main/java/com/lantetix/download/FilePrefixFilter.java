/*
 * Filename filter that accepts an entry only when its name starts with the constructor's prefix;
 * the directory argument plays no part.
 */
package com.lantetix.download;

import java.io.File;
import java.io.FilenameFilter;

final class FilePrefixFilter implements FilenameFilter {

	private String prefix;

	private DownloadFileManager directory;

	FilePrefixFilter(DownloadFileManager directory, String prefix) {
		this.prefix = prefix;
	}

	public final boolean accept(File dir, String name) {
		return (name.startsWith(prefix));
	}
}
