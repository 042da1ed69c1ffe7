/*
 * Builds the multipart form body once, in the constructor, from each part's name and body. Every
 * HttpEntity call is then answered by that built entity, so the body cannot change afterwards.
 * aParams and aLength play no part in the result.
 */
package net.pritenia.adaptation.ccal.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.params.HttpParams;

/**
 * A multipart/form-data entity of the given parts; every call goes to the entity httpmime builds.
 * The parameters and the length hint are not needed by httpmime.
 */
public class MHMultipartEntity implements HttpEntity
{
	private final HttpEntity iEntity;

	public MHMultipartEntity(MHPart[] aParts, HttpParams aParams, long aLength)
	{
		MultipartEntityBuilder b = MultipartEntityBuilder.create();
		// Parts are added in array order, which is their order in the body; a null array or a null
		// part throws NullPointerException here.
		for (MHPart p : aParts)
			b.addPart(p.iName, p.iBody);
		iEntity = b.build();
	}

	@Override public boolean isRepeatable() { return iEntity.isRepeatable(); }
	@Override public boolean isChunked() { return iEntity.isChunked(); }
	/**
	 * The length httpmime reports for the whole body, including boundaries and part headers.
	 */
	@Override public long getContentLength() { return iEntity.getContentLength(); }
	@Override public Header getContentType() { return iEntity.getContentType(); }
	@Override public Header getContentEncoding() { return iEntity.getContentEncoding(); }
	@Override public InputStream getContent() throws IOException { return iEntity.getContent(); }
	@Override public void writeTo(OutputStream aOut) throws IOException { iEntity.writeTo(aOut); }
	@Override public boolean isStreaming() { return iEntity.isStreaming(); }
	/**
	 * Deprecated in HttpEntity; the call is simply passed on.
	 */
	@Deprecated @Override public void consumeContent() throws IOException { iEntity.consumeContent(); }
}
