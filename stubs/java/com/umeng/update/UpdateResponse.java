// Stand-in for the Umeng update SDK (no update server exists here): see UmengUpdateAgent.
package com.umeng.update;

public class UpdateResponse {
	public boolean hasUpdate;
	public int versionCode;

	UpdateResponse(boolean hasUpdate, int versionCode) {
		this.hasUpdate = hasUpdate;
		this.versionCode = versionCode;
	}
}
