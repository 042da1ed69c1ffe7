/*
 * A form part whose body is streamed from the source's checked file, with the given content type
 * and charset.
 */
package net.pritenia.adaptation.ccal.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;

public class MHFilePart extends MHPart
{
	public MHFilePart(String aName, MHFilePartSource aSource, String aContentType, String aCharset)
	{
		super(aName, new FileBody(aSource.iFile, ContentType.create(aContentType, aCharset)));
	}
}
