/*
 * Splits a project:file:version name on colons and returns a nested directory for it under a fixed
 * local root, creating it when absent; fewer than three parts throw
 * ArrayIndexOutOfBoundsException.
 */
package com.telvalia.file;

import java.io.File;

public class FileManager {
	/**
	 * 在本地创建文件夹,进行文件保存，文件名格式 项目名:文件名:版本号
	 * 
	 * @param originalFilename 项目名:文件名:版本号
	 */
	public static File createFolder(String originalFilename) {
		// 提取文件名和版本，区分版本是为了实现文件的多个保存
		String[] strs = originalFilename.split(":");
		String company = strs[0];
		String fileName = strs[1];
		String version = strs[2];
		// 检查本机是否存在目录，没有就新建
		File pathfile = new File("e:\\repository\\" + company + "\\" + fileName + "\\" + version + "\\");// TODO 需设置本地路径
		if (!pathfile.exists()) {
			pathfile.mkdirs();
		}
		return pathfile;
	}
}
