package engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bytes either from an external file (base path + path) or from a classpath resource.
 */
public class inject
{
	boolean valid = false;
	String levelPath; 
	FileInputStream fileStream;
	InputStream resourceStream;
	boolean externalfile;
	/**
	 * Only the external branch uses filepath, prepended directly to path with no separator added.
	 */
	public inject(String path,boolean external,String filepath) throws FileNotFoundException
	{
		if(external)
		{
			externalfile = true;
			levelPath = path;
			fileStream = new FileInputStream(new File(filepath+levelPath));
			valid = true;
		}else
		{
			externalfile = false;
			levelPath = path;
			resourceStream = getClass().getResourceAsStream(path);
			valid = true;
		}
	}
	
	/**
	 * Used instead of InputStream.read() to return the value as a byte.
	 * @return the next byte of data from the file.
	 * @throws IOException
	 */
	public byte read() throws IOException
	{
		if(externalfile)
		{
			// The cast folds end of stream (-1) into the byte 0xFF, so callers cannot tell them
			// apart.
			return (byte) fileStream.read();
		}else
		return (byte) resourceStream.read();
	}
	
	/**
	 * Closes the underlying stream.
	 * @throws IOException
	 */
	public void close() throws IOException
	{
		if(externalfile)
		{
			fileStream.close();
		}else
		resourceStream.close();
	}
}
