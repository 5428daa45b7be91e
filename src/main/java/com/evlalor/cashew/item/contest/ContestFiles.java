package com.evlalor.cashew.item.contest;

import com.evlalor.cashew.data.cache.CacheManager;

import java.io.File;

/**
 * Tool to retrieve the file where the photo sent to a contest is stored.
 */
public class ContestFiles {

	private static String path;

	/**
	 * Returns the file pointing to the photo sent to the contest.
	 */
	public static File contestFile(){
		// The file name is fixed, so each contest photo overwrites the previous one in the
		// temporary directory.
		return CacheManager.getFile(CacheManager.getTmpDirectory()+"contest.jpg");
	}

	public static String getPath() {
		return path;
	}

	public static void setPath(String path) {
		ContestFiles.path = path;
	}

}
