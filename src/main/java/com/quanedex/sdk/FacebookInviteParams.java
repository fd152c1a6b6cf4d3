package com.quanedex.sdk;

/**
 * A Facebook invite to sync with the QuaneDex server: the like's fields and whether friends were invited.
 */
public class FacebookInviteParams extends FacebookLikeParams {
	private int _fbInvited;

	public int get_fbInvited() {
		return _fbInvited;
	}

	public void set_fbInvited(int fbInvited) {
		_fbInvited = fbInvited;
	}
}
