package com.pelraren.gmsdkplugin.moduletool.listener;

/** An adapter tells its screen which label the select-all button must show. */
public interface OnDeleteChooseAllChangeListener {
    /** Not every row is selected: the button offers 全选. */
    void showChooseAllTrueTitle();

    /** Every row is selected: the button offers 全不选. */
    void showChooseAllFalseTitle();
}
