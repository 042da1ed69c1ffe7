package net.pritenia.adaptation.ccal;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.pritenia.adaptation.elements.MHUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Counts the bytes of the wrapped entity as they are sent and logs the total.
 */
public class MHHttpUploadMonitor extends HttpEntityWrapper
{
	private long iSent;

	public MHHttpUploadMonitor(HttpEntity aEntity)
	{
		super(aEntity);
	}

	@Override
	public void writeTo(OutputStream aOut) throws IOException
	{
		iSent = 0;
		super.writeTo(new FilterOutputStream(aOut)
		{
			@Override public void write(int aByte) throws IOException
			{
				out.write(aByte);
				iSent++;
			}
			@Override public void write(byte[] aBuf, int aOff, int aLen) throws IOException
			{
				out.write(aBuf, aOff, aLen);
				iSent += aLen;
			}
		});
		MHUtils.MHLog.i(getClass().getSimpleName(), iSent + " bytes sent");
	}
}
