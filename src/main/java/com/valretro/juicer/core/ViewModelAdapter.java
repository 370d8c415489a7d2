/*
 * Empty ViewModelListener, so a subclass overrides only the callbacks it needs.
 */
package com.valretro.juicer.core;

import android.view.View;

public class ViewModelAdapter implements ViewModelListener {
    @Override
    public void onModelChanged(String viewdataName) {

    }

    @Override
    public void onClick(String action, JuicerView jView, View widget) {

    }
}
