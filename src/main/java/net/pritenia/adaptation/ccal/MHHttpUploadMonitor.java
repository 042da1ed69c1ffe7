package net.pritenia.adaptation.ccal;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps the entity that a POST sends.
 */
public class MHHttpUploadMonitor extends HttpEntityWrapper
{
	/**
	 * Every call goes to the wrapped entity; nothing is counted.
	 */
	public MHHttpUploadMonitor(HttpEntity aEntity)
	{
		super(aEntity);
	}
}
