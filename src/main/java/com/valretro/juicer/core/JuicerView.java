package com.valretro.juicer.core;

import com.alibaba.fastjson.JSONObject;

/**
 * 所有视图组件必须实现此接口才能被Juicer框架处理
 */
public interface JuicerView {

    /**
     * 实现recursiveOnSelect()用来控制是否递归遍历所有子视图,
     * 如果组件自定义了onMeasure用来控制子视图布局，
     * 则它的所有子视图都由自己进行管理，这时应该关闭递归遍历
     */
    boolean recursiveOnSelect();

    /**
     * 组件的视图数据， 比如TextView的text
     */
    Object getValue();

    /**
     * 持有当前视图组件的ViewModel
     */
    void holdViewModel(ViewModel viewModel);

    /**
     * 收集表单数据
     */
    void toFormData(JSONObject form);

    /**
     * 验证表单数据
     *
     * @return 验证结果
     */
    ValidateResult validate();

    /**
     * 获取配置
     */
    JuicerViewConfig getConfig();

    /**
     * 实现数据绑定
     *
     * @param isNotifyViewdataChanged 是否通知数据改变
     */
    void render(JSONObject data, boolean isNotifyViewdataChanged);


}
