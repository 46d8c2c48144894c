/*
 * Declares a notification listener service that adds nothing to the platform base class.
 */
package com.example.projectm.visualizer;

import android.service.notification.NotificationListenerService;

public class TrackListenerService extends NotificationListenerService {
}
