package com.meldarel.pps.utils;

/** Told of a download's progress by NetworkUtils. */
public interface ProgressUpdate {
	void preDownload(int length, int bufferSize);

	void updateProgress(String url, int length, int completed);

	void endDownload();
}
