package com.privitor.partner.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one process-wide Volley request queue. The launcher screen hands it the context before the
 * first request; the queue is made at that first request.
 */
public class MessageQueue {

	private static MessageQueue instance;

	private Context context;
	private RequestQueue requestQueue;

	public static synchronized MessageQueue getInstance() {
		if (instance == null) {
			instance = new MessageQueue();
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context.getApplicationContext();
	}

	public synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> request, String tag) {
		request.setTag(tag);
		addRequest(request);
	}

	public <T> void addRequest(Request<T> request) {
		getRequestQueue().add(request);
	}
}
