/*
 * Pairs a pass/fail flag with a view, built through newInstance; jview is whatever the caller
 * passes.
 */
package com.valretro.juicer.core;

public class ValidateResult {

    /**
     * 表单是否通过验证
     */
    public boolean valid;

    /**
     * 未通过验证的视图组件
     */
    public JuicerView jview;

    public static ValidateResult newInstance(boolean valid, JuicerView jview){
        ValidateResult vr = new ValidateResult();
        vr.valid = valid;
        vr.jview = jview;
        return vr;
    }

}
