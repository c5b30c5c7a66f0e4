/*
 * Command-line log filter: it copies each line of the file named by args[0] that contains every
 * comma-separated keyword in args[1] into the file named by args[2].
 */
package com.telvalia.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public final class LogParser
{

	/**
	 * @param args
	 * 日志文件过滤
	 * 
	 */
	public static void main(String[] args)
	{
		try
		{
			FileReader fr = new FileReader(args[0]);
			// Opening the writer creates or truncates args[2] before any input line is read.
			FileWriter fw = new FileWriter(args[2]);
			BufferedReader br = new BufferedReader(fr);
			BufferedWriter bw = new BufferedWriter(fw);
			String str = br.readLine();
			while(str != null)
			{
				if(LogParser.contains(str, args[1]))
				{
					bw.append(str);
					bw.newLine();
				}
				str = br.readLine();
			}
			bw.flush();
			fw.flush();
			bw.close();
			br.close();
			fr.close();
			fw.close();
		}catch(IOException e)
		{
			// On an I/O failure only the exception message is printed.
			System.out.println(e.getMessage());
		}
		
	}
	public static boolean contains(String origin, String param)
	{
		// Keywords are case-sensitive substrings matched in any order, so "ERROR,db" keeps a line
		// only if it holds both.
		String[] params = param.split(",");
		for(String p : params)
		{
			if(!origin.contains(p))
				return false;
		}
		return true;
	}

}
