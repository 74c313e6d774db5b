/*
 * Static helpers for class and archive names and files. They convert between dotted and
 * slash-separated class names, classify resource names by their lower-cased extension, and compare
 * a file's first four bytes with a fixed signature. They also pull the declared class name out of
 * class-file bytes by walking the constant pool. No state is kept besides constants.
 */
package com.welbezo.bugtale.agent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JavaUtil
{
	public static final String CLASS_FILE_EXT = ".class";
	public static final String JAR_FILE_EXT = ".jar";
	public static final String WAR_FILE_EXT = ".war";
	public static final String EAR_FILE_EXT = ".ear";
	public static final String RAR_FILE_EXT = ".rar";
	public static final char DELIM_INTERNAL_CHAR = '/';
	
	public static String toInternalClassName(String externalClassName)
	{
		return StringUtil.replace(externalClassName, ".", "/");
	}
	
	public static String toQualifiedClassName(String internalClassNameNullable)
	{
		return (StringUtil.replace(internalClassNameNullable, "/", "."));
	}
	
	public static String toSimpleClassName(String internalClassNameNullable)
	{
		String x = toQualifiedClassName(internalClassNameNullable);
		int dotIndex = x.lastIndexOf(".");
		
		if (dotIndex >= 0)
		{
			return (x.substring(dotIndex + 1));
		}
		
		// No dot in the dotted form means the input had no separator at all, so it comes back
		// unchanged.
		return (internalClassNameNullable);
	}
		
	private static final byte[] zipSignature = new byte[] { 0x50, 0x4B, 0x03, 0x04 };
	
	public static boolean hasJarSignature(File input)
	{
		if (!input.isFile())
		{
			return false;
		}
		
		if (!input.canRead())
		{
			return false;
		}
		
		if (input.length() < zipSignature.length)
		{
			return false;
		}
				
		FileInputStream fis = null;
		
		try
		{
			fis = new FileInputStream(input);
			
			byte[] buffer = new byte[zipSignature.length];
			 
			// A read that fills fewer bytes than the buffer counts as no match.
			if (IOUtil.read(fis, buffer) != buffer.length)
			{
				return false;
			}
						
			for (int i = 0; i < zipSignature.length; i++)
			{
				if (buffer[i] != zipSignature[i])
				{
					return (false);
				}
			}
			
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{			
			IOUtil.closeQuietly(fis);
		}
	}
	
	public static String readClassName(File input)
	{
		FileInputStream fis = null;
		
		try
		{
			// Only opens and closes the file; parsing is in the stream overload, and a file that
			// can't be opened yields null.
			fis = new FileInputStream(input);
			
			return readClassName(fis);
		} 
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			IOUtil.closeQuietly(fis);
		}	
	}
	
	public static String readClassName(InputStream is)
	{
		try
		{
			DataInputStream dis = new DataInputStream(is);
			
			dis.readLong();
			
			// The stored pool count is one more than the number of slots, and pool indices start
			// at 1, so slot i holds pool entry i + 1.
			int size = (dis.readShort() & 65535) - 1;
			int[] classIndices = new int[size];
			String[] strings = new String[size];
			
			for (int i = 0; i < size; i++)
			{
				int tag = dis.read();
				
				// Only two tags are kept: tag 7 stores a two-byte index to a name string and tag 1
				// a string. Every other tag is skipped by its fixed length, and any tag not listed
				// is skipped as four bytes.
				if (tag == 7)
				{
					classIndices[i] = (dis.readShort() & 65535);
				} 
				else if (tag == 1)
				{
					strings[i] = (dis.readUTF());
				} 
				else if ((tag != 5) && (tag != 6))
				{
					if ((tag == 8) || (tag == 16))
					{
						dis.readShort();
					} 
					else if (tag == 15)
					{
						dis.read();
						dis.readShort();
					} 
					else if ((tag == 17) || (tag == 18))
					{
						dis.readShort();
						dis.readShort();
					} 
					else if ((tag == 19) || (tag == 20))
					{
						dis.readShort();
					} 
					else
					{
						dis.readInt();
					}
				} 
				else
				{
					// Tags 5 and 6 take eight bytes and fill two slots, hence the extra increment.
					dis.readLong();
					
					i++;
				}
			}
			
			dis.readShort();
			
			// Both indices are 1-based: a class index of 2 reads classIndices[1], say name index
			// 5, which gives strings[4]. The name keeps its slash form.
			String className = strings[(classIndices[((dis.readShort() & 65535) - 1)] - 1)];
			
			return className;
		} 
		catch (IOException ignored)
		{
		} 
		
		return null;
	}
	
	public static boolean isClassResourceName(String resourceName)
	{
		String ext = extractResourceExtension(resourceName);
		
		if (ext == null)
		{
			return false;
		}
		
		boolean result = ext.equals(CLASS_FILE_EXT);
		return (result);
	}
	
	public static boolean isJarResourceName(String resourceName)
	{
		String ext = extractResourceExtension(resourceName);
		
		if (ext == null)
		{
			return false;
		}
		
		if (ext.equals(JAR_FILE_EXT))
		{
			return true;
		}
		
		if (ext.equals(WAR_FILE_EXT))
		{
			return true;
		}
		
		if (ext.equals(EAR_FILE_EXT))
		{
			return true;
		}
		
		if (ext.equals(RAR_FILE_EXT))
		{
			return true;
		}
		
		return false;
	}
	
	public static String extractResourceExtension(String resourceName)
	{
		int ix = resourceName.lastIndexOf('.');
		
		if (ix == -1)
		{
			return null;
		}
		
		// The extension keeps its dot and is lower-cased, so "A.JAR" gives ".jar"; the last dot
		// anywhere counts, even one in a directory part.
		String ext = resourceName.substring(ix).toLowerCase();
		return (ext);
	}
}
