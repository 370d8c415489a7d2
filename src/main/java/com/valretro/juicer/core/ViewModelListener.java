/*
 * Callbacks a ViewModel sends after a key's views refresh and on jclick clicks.
 */
package com.valretro.juicer.core;

import android.view.View;

public interface ViewModelListener {

    void onModelChanged(String viewdataName);

    void onClick(String action, JuicerView jView, View widget);

}
