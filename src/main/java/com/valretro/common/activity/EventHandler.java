/*
 * Handler run for each EventBus event of its registered class.
 */
package com.valretro.common.activity;

public abstract class EventHandler {
    public abstract void onEventPost(Object event);
}
