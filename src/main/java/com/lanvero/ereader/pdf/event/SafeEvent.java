package com.lanvero.ereader.pdf.event;

import java.lang.reflect.ParameterizedType;

/**
 * An event that is handed only to listeners of its own type T, so that one object can be
 * registered with several models.
 */
public abstract class SafeEvent<T> implements Event<T> {
	private final Class<?> listenerType;

	protected SafeEvent() {
		listenerType = (Class<?>) ((ParameterizedType) getClass()
				.getGenericSuperclass()).getActualTypeArguments()[0];
	}

	@SuppressWarnings("unchecked")
	public final void dispatchOn(Object listener) {
		if (listenerType.isInstance(listener)) {
			dispatchSafely((T) listener);
		}
	}

	public abstract void dispatchSafely(T listener);
}
