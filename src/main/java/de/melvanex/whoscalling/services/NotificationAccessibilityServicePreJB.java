/*
 * Same behaviour as NotificationAccessibilityService, registered under another class name.
 */
package de.melvanex.whoscalling.services;

public class NotificationAccessibilityServicePreJB extends NotificationAccessibilityService {
}
