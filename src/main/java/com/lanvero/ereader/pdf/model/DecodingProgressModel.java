/*
 * Dispatches each new count to the registered DecodingProgressListeners from whichever thread
 * changed it.
 */
package com.lanvero.ereader.pdf.model;

import com.lanvero.ereader.pdf.event.SafeEvent;
import com.lanvero.ereader.pdf.lister.DecodingProgressListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the pages being decoded; changes come from the UI and the decoding threads.
 */
public class DecodingProgressModel {
	/**
	 * Copy-on-write lets one thread add a listener while another is iterating in dispatch.
	 */
	private final List<Object> listeners = new CopyOnWriteArrayList<Object>();
	private int currentlyDecoding;

	public void addEventListener(Object listener) {
		listeners.add(listener);
	}

	public void increase() {
		int count;
		synchronized (this) {
			// The count is taken under the lock but dispatched outside it. Two threads increasing
			// from 0 send 1 and 2, though listeners may receive them in either order.
			count = ++currentlyDecoding;
		}
		dispatch(count);
	}

	public void decrease() {
		int count;
		synchronized (this) {
			count = --currentlyDecoding;
		}
		dispatch(count);
	}

	private void dispatch(final int count) {
		SafeEvent<DecodingProgressListener> event = new SafeEvent<DecodingProgressListener>() {
			@Override
			public void dispatchSafely(DecodingProgressListener listener) {
				listener.decodingProgressChanged(count);
			}
		};
		for (Object listener : listeners) {
			event.dispatchOn(listener);
		}
	}
}
