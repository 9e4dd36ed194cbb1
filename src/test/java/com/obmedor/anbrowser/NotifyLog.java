/*
 * Records each notification passed to notify in a shared list before the stock shadow handles it,
 * so tests can inspect posts afterwards.
 */
package com.obmedor.anbrowser;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** Keeps every notification posted, also those cancelled since, in the order they came. */
@Implements(NotificationManager.class)
public class NotifyLog extends ShadowNotificationManager {
	/**
	 * Static, so it outlives any one manager and tests must clear it, as UpdateTest does before
	 * each test.
	 */
	static final List<Notification> posted = new CopyOnWriteArrayList<>();

	@Implementation
	@Override
	protected void notify(String tag, int id, Notification notification) {
		posted.add(notification);
		super.notify(tag, id, notification);
	}
}
