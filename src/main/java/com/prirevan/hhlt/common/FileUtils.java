/*
 * Deletes files on disk, either by emptying a directory tree or by removing one file by path.
 */
package com.prirevan.hhlt.common;

import java.io.File;

public class FileUtils {
	
	/**
	   * 删除目录下的文件（包括子目录中的文件），目录本身保留
	   * 
	   * @param path
	   *            目录
	   * @return 全部删除成功返回true，否则返回false
	   */
	public static boolean deleteDirectory(File path) {
		// Returns false for a missing path; otherwise true only if every file was deleted.
		// Subdirectories are emptied but kept, and the non-short-circuit & still tries every file
		// after a failure.
		boolean flag = false;

	   if (path.exists()) {
		   flag = true;
		   File[] files = path.listFiles();

		   // 遍历删除文件夹下的所有文件(包括子目录)
		   for (int i = 0; i < files.length; i++) {

			   if (files[i].isDirectory()) {// 删除子目录
				   flag = flag & deleteDirectory(files[i]);
			   } else {// 删除文件
				   flag = flag & files[i].delete();
			   }
		   }
	   }
	   return flag;
	}
	
	public static boolean deleteFile(String path) {
		boolean flag = false;
		if (path != null && !"".equals(path)) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		} 
		return flag;
	
	}
	
}
