package net.pritenia.adaptation.ccal.multipart;

import org.apache.http.entity.mime.content.ContentBody;

/**
 * One named part of a multipart/form-data body.
 */
public abstract class MHPart
{
	final String iName;
	final ContentBody iBody;

	/**
	 * The fields are package-private; MHMultipartEntity reads them to add the part.
	 */
	protected MHPart(String aName, ContentBody aBody)
	{
		iName = aName;
		iBody = aBody;
	}
}
