/*
 * Accepts a directory entry only if its whole name matches a regular expression and, when asked,
 * the entry is an existing file or directory; it is used with File.listFiles.
 */
package com.norrelio.update;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class FilenamePatternFilter implements FilenameFilter {

	public FilenamePatternFilter(String filename_pattern, int filter_type) {
		mPattern = Pattern.compile(filename_pattern);
		mType = filter_type;
	}

	@Override
	public boolean accept(File dir, String filename) {

		// The kind check runs first, so entries of the wrong kind are rejected without matching
		// the pattern; ANY skips it.
		switch (mType) {
		case IS_FILE:
			if (!new File(dir, filename).isFile()) {
				return false;
			}
			break;
		case IS_DIRECTORY:
			if (!new File(dir, filename).isDirectory()) {
				return false;
			}
		default:
		}

		return mPattern.matcher(filename).matches();
	}

	private static final int ANY = 0x00;
	public static final int IS_FILE = 0x01;
	public static final int IS_DIRECTORY = 0x02;

	private int mType = ANY;
	private Pattern mPattern;
}
