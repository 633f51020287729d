/*
 * Lists the four trust states a key can be in, starting with having no key at all.
 */
package com.example.simplemessenger.data

enum class KeyTrustStatus {
    NO_KEY,
    UNVERIFIED,
    TRUSTED,
    CHANGED,
}
