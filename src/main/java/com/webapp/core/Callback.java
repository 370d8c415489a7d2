/*
 * Single-method hook that reports a WebappView and whether its load succeeded.
 */
package com.webapp.core;

public interface Callback {
    void callback(WebappView webappView, boolean success);
}
