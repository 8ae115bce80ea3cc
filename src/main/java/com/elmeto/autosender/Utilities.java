/*
 * Static helpers for files, strings and URLs. All deletion goes through one private recursive
 * method, which the three public entry points call with different flags: whether to remove the
 * top-level path itself, and an optional date before which files are removed and after which they
 * are kept. Other helpers join, hash, quote and test strings, fetch a URL body through StreamUtil,
 * and, on macOS only, open permissions with chmod.
 */
package com.elmeto.autosender;

import java.io.File;
import java.net.URL;
import java.util.Date;

public final class Utilities
{
	
	public static void makeWritable(File file) 
	{
	    try 
	    {
	      String path = file.getAbsolutePath();
	        
	      if (Preferences.isMacintosh()) 
	      {
	        String[] chmod = {"chmod", "777", path};

	        // Directories get 777 and files get 666; the process is not waited for, and errors are
	        // ignored.
	        if (!file.isDirectory()) chmod[1] = "666";

	        Runtime.getRuntime().exec(chmod);
	      }
	    }
	    catch (Exception ex) {}
	}
	
	/**
	 * For "a/b.txt" this returns "a/b"; a path with no dot gives an index of -1, and substring
	 * then throws.
	 */
	public static String removeExtension(String aFilePath)
	{
		// remove extension
		return aFilePath.substring(0, aFilePath.lastIndexOf("."));		
	}
	
	
	public final static void recursiveDelete(File path)
	{
		recursiveDelete(path, true, null);
	}
	
	public final static void removeDirContentsOlderThan(File path, Date date)
	{
		recursiveDelete(path, false, date);
	}
	
	public final static void removeDirContents(File path)
	{
		recursiveDelete(path, false, null);
	}
	
	
	/**
	 * Returns true unless some file was kept by the date test; the results of the delete calls are
	 * not counted.
	 */
	private final static boolean recursiveDelete(File path, boolean deleteTopLevelFileObject, Date afterDate) 
	{
		boolean deletedEverything = true;
		long cutoffDate = (afterDate == null) ? 0 : afterDate.getTime(); 
		File[] content = path.listFiles();
	  if (content != null)
	  {
	    for (int i=0; i<content.length; i++) 
	    {
	    	if (afterDate == null)
	    	{
	    		deletedEverything = recursiveDelete(content[i], true, null) && deletedEverything;
	    	}
	    	else
	    	{
	    		long lastModified = content[i].lastModified();
	    		String name = content[i].getName();
	    		boolean isFile = content[i].isFile();
	    		
	    		// Directories are always descended with the same date, and a directory's own
	    		// delete succeeds only if it ended up empty; .DS_Store is removed whatever its
	    		// age.
	    		if (lastModified < cutoffDate || name.equals( ".DS_Store" ) || isFile == false)
	    		{
	    			deletedEverything = recursiveDelete(content[i], true, afterDate) && deletedEverything;
	    		}
	    		else
	    		{
	    			deletedEverything = false; // keep file
	    		}
	    	}
	    	
	    }
	  }
	  if (deleteTopLevelFileObject == true) // delete the object itself only when requested
	  	path.delete();
	  
	  return deletedEverything;
	} 			

	
	public final static String join(String[] stringArray, String separator)
	{
	    StringBuffer result = new StringBuffer();
	    // The loop stops before the last element and drops null entries along with their
	    // separators, so {"a", null, "b"} joined with "," gives "a,b".
	    for ( int i = 0; i < stringArray.length-1; i++ )
	    {
	    	String s = stringArray[i];
	      if (s != null)
	      {
		      result.append( stringArray[i] );
		      result.append( separator );
	      }
	    }
	    result.append( stringArray[stringArray.length-1] );
	    return result.toString();
	}
	
	public final static boolean isNotEmpty(String s)
	{
		if (s == null)
			return false;
		
		if ("".equals(s.trim()))
			return false;
		
		return true;
	}

	/**
	 * The hash starts from the length. For each char index from 1, it rotates left by the code
	 * point mod 64 and then XORs in the code point, so the first character is not used. "ab" gives
	 * 2 rotated 34 bits, which is 0x800000000; XOR 0x62 gives "0000000800000062".
	 */
	public final static String HashString(String s)
	{
		long hashValue = s.length();
		for (int i = 1; i < s.length(); i++)
		{
		  int codePoint = s.codePointAt(i);
		  int shift = codePoint % 64;
		  if (shift != 0)
	      hashValue = (hashValue << shift) | (hashValue >>> (64 - shift));
	    hashValue = hashValue ^ codePoint;
		}
		String hashString = Long.toHexString(hashValue);
		while (hashString.length() < 16)	hashString = "0" + hashString;
		return hashString;
	}
	
	public final static <T> boolean isNotEmpty(T s)
	{
		if (s == null)
			return false;
		
		// Any object whose toString is blank or only whitespace counts as empty.
		if ("".equals(s.toString().trim()))
			return false;
		
		return true;
	}
	
	public final static <T> boolean isEmpty(T s)
	{
		return !isNotEmpty(s);
	}
	
	public static String quote(String s)
	{
		// For it's the result is 'it"s', with the inner single quote turned into a double quote.
		String out = s.replace('\'', '"');
		return ("'" + out + "'");
	}
	
	public static String getUrl(String urlString)
	{
        try
        {
            URL url = new URL(urlString);
            return StreamUtil.streamToString(url.openStream());
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            // Failures come back as text that starts with "EXCEPTION: ", not as an exception.
            return ("EXCEPTION: " + e);
        }		
	}
	
	public static String getFilenameFromURL(String urlString)
	{
		if (urlString.endsWith("/"))
			urlString = urlString.substring(0, urlString.length()-1);
		
		return urlString.substring(urlString.lastIndexOf("/") + 1);
	}
	
	public static <T> T assignWithDefault(T value, T defaultValue)
	{
		if (Utilities.isNotEmpty(value))
			return value;
		else
			return defaultValue;
	}
	
	public static void deleteFiles(File[] fileList)
	{
		if (fileList == null)
			return;
		
		for(int i = 0; i < fileList.length; i++)
			fileList[i].delete();		
	}
	
	public static boolean isPlainASCIIString(String s)
	{
		int theChar;
		boolean valid = true;
		int i = 0;
		while (valid && i < s.length())
		{
			theChar = s.codePointAt(i);
			// Code point 0 and anything above 127 fail the test; an empty string returns true.
			valid = (theChar > 0 && theChar <= 127);
			i++;
		}
		
		return valid;
	}
}
