// Stand-in for UMP's form error (com.google.android.ump.FormError; UMP is not served): handed to failure
// listeners; the callers only log that it happened.
package com.google.android.ump;

public class FormError {
}
