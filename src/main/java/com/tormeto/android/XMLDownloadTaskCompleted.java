/*
 * Callback contract with one method receiving a parsed W3C DOM Document.
 */
package com.tormeto.android;

import org.w3c.dom.Document;

public interface XMLDownloadTaskCompleted {
	void onXMLDownloadTaskCompleted(Document document);
}
