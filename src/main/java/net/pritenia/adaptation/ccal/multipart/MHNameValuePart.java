/*
 * A text/plain form field holding aValue in the given charset under aName.
 */
package net.pritenia.adaptation.ccal.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;

public class MHNameValuePart extends MHPart
{
	public MHNameValuePart(String aName, String aValue, String aCharset)
	{
		super(aName, new StringBody(aValue, ContentType.create("text/plain", aCharset)));
	}
}
