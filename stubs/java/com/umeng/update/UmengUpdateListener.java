// Stand-in for the Umeng update SDK (no update server exists here): see UmengUpdateAgent.
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
