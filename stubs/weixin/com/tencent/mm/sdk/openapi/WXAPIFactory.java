/*
 * Stand-in for the Weixin SDK (not served by any registry): a share hands the message to the
 * Weixin app on the phone, which is not here. Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
	private static final String TAG = "WXAPI";

	/** The handle accepts any registration and logs what it would hand to Weixin. */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				WXMediaMessage msg = req.message;
				String link = msg.mediaObject instanceof WXWebpageObject
						? ((WXWebpageObject) msg.mediaObject).webpageUrl
						: ((WXTextObject) msg.mediaObject).text;
				Log.i(TAG, "scene=" + req.scene + " title=" + msg.title + " description=" + msg.description
						+ " link=" + link + " thumb=" + (msg.thumbData == null ? 0 : msg.thumbData.length));
				return true;
			}
		};
	}
}
