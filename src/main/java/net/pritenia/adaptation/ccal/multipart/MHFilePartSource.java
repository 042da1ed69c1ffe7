/*
 * Holds a file that the constructor has checked to be an existing regular file, otherwise it
 * throws FileNotFoundException with the path.
 */
package net.pritenia.adaptation.ccal.multipart;

import java.io.File;
import java.io.FileNotFoundException;

public class MHFilePartSource
{
	final File iFile;

	public MHFilePartSource(File aFile) throws FileNotFoundException
	{
		if (!aFile.isFile())
			throw new FileNotFoundException(aFile.getPath());
		iFile = aFile;
	}
}
