// Stand-in for the Umeng push SDK (no push server exists here): see PushAgent.
package com.umeng.message;

public interface IUmengRegisterCallback {
	void onRegistered(String registrationId);
}
