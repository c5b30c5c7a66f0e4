package com.telvalia.file;

import java.io.File;
import java.util.Map;

/**
 * Each implementation pairs a check on whether it handles a file with reading that file's
 * parameters.
 */
public interface IFile {

	/**
	 * 是否是这个操作类
	 * 
	 * @return
	 */
	public boolean isFile(File file);

	/**
	 * 读取文件，返回参数
	 * 
	 * @param file 导入的模板文件
	 */
	public Map<String, Object> readParam(File file);

}
