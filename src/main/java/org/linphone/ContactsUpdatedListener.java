/*
 * Package-private callback type with one no-argument method for contact-update notifications.
 */
package org.linphone;

interface ContactsUpdatedListener {
    void onContactsUpdated();
}
