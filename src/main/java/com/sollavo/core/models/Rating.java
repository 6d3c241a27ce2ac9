/*
 * Plain set of five rating constants with no behaviour attached.
 */
package com.sollavo.core.models;

public enum Rating {
    IDLE, LIKE, DISLIKE, UNLIKE, UNDISLIKE
}
