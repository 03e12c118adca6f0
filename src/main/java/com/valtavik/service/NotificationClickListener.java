/*
 * Callback for reacting when notifications are clicked.
 */
package com.valtavik.service;

public interface NotificationClickListener {
    void notificationsClicked();
}
