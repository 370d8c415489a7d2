/*
 * Describes a local webapp with a display name and an integer icon id.
 */
package com.webapp.core;

public class WebappMetadata {

    public String name; //	string; 网页名称
    public int icon; //integer, 图标id
}
