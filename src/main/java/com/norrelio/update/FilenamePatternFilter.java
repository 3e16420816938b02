package com.norrelio.update;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilenamePatternFilter implements FilenameFilter {

	public FilenamePatternFilter(String filename_pattern, int filter_type) {
		mPattern = Pattern.compile(filename_pattern);
		mType = filter_type;
	}

	@Override
	public boolean accept(File dir, String filename) {

		boolean accept = false;
		switch (mType) {
		case IS_FILE:
			File f = new File(dir, filename);
			if (!f.isFile()) {
				return accept;
			}
			break;
		case IS_DIRECTORY:
			File f2 = new File(dir, filename);
			if (!f2.isDirectory()) {
				return accept;
			}
		default:
		}

		Matcher m = mPattern.matcher(filename);
		accept = m.matches();
		return accept;
	}

	private static final int ANY = 0x00;
	public static final int IS_FILE = 0x01;
	public static final int IS_DIRECTORY = 0x02;

	private int mType = ANY;
	private Pattern mPattern;
}
