/*
 * Registry entry built by JuicerViewManager for one view class: attrindex turns styleable indices
 * into attribute names during parsing, and attrset holds the names that validation accepts.
 */
package com.valretro.juicer.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JuicerViewMeta {

    /**
     * 视图索引到视图属性的映射关系
     */
    public Map<Integer, String> attrindex = new HashMap<>();

    /**
     * 注册属性，用来识别非法属性
     */
    public Set<String> attrset = new HashSet<>();

    /**
     * 视图名称
     */
    public String viewName;

    public JuicerViewMeta(String viewName) {
        this.viewName = viewName;
    }
}
