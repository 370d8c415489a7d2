/*
 * Holds one view's binding settings as parsed from its XML attributes by JuicerViewManager. A null
 * jbind, jvisible, jenable, jclick, jbackground, jwidth or jheight leaves that binding unapplied.
 */
package com.valretro.juicer.core;

/**
 * jvisible and jenable may begin with '!' to negate the bound boolean, and their keys may be
 * dotted paths.
 */
public class JuicerViewConfig {

    /**
     * 将数据绑定到组件
     */
    public String jbind;

    /**
     * 组件显示隐藏
     */
    public String jvisible;

    /**
     * 组件可用不可用
     */
    public String jenable;

    /**
     * 组件点击事件
     */
    public String jclick;

    /**
     * 将当前组件数据发送到表单
     */
    public boolean jformfield;

    /**
     * 验证失败提示
     */
    public String jvalidateMsg;

    /**
     * 验证最小长度
     */
    public int jvalidateMinLength = 0;

    /**
     * 验证最大长度
     */
    public int jvalidateMaxLength = 0;

    /**
     * 设置背景资源
     */
    public String jbackground;
    /**
     * 设置视图宽度
     */
    public String jwidth;
    /**
     * 设置视图高度
     */
    public String jheight;

    /**
     * 每一项是否可以点击
     */
    public boolean jlistPartClick = false;

    /**
     * 每一项是否可以长按事件
     */
    public boolean jlistPartLongClick = false;


}
