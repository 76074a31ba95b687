/*
 * Stand-in for the Weixin SDK (not served by any registry): a share hands the message to the
 * Weixin app on the phone, which is not here. Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

public class WXTextObject {
	public String text;
}
