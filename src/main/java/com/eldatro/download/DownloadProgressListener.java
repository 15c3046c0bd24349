/*
 * Receives a download's progress as a single size value.
 */
package com.eldatro.download;

public interface DownloadProgressListener {
	
	public void onDownloadSize(int size);

}
