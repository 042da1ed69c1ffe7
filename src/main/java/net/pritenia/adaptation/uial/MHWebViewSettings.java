package net.pritenia.adaptation.uial;

/**
 * Per web view features of the reader.
 */
public interface MHWebViewSettings {
	boolean allowAnnotations();

	boolean allowCopy();

	/**
	 * Null leaves text selection to the platform's own action mode.
	 */
	void setMHQuickActionMenuIntf(MHuiHandlers.MHQuickActionMenuIntf aIntf);
}
