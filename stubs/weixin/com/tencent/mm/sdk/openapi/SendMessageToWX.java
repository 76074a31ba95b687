/*
 * Stand-in for the Weixin SDK (not served by any registry): a share hands the message to the
 * Weixin app on the phone, which is not here. Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
