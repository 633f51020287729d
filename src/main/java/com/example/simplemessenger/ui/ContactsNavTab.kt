/*
 * Names the six bottom-menu buttons; the helper highlights the matching one.
 */
package com.example.simplemessenger.ui

enum class ContactsNavTab {
    PROFILE,
    CONTACTS,
    SEARCH,
    WIP,
    BLOCKED,
    EXIT
}
