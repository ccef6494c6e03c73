package com.pelraren.gmsdkplugin.moduletool.listener;

/** Hands on the result of a background job (e.g. a loaded Bitmap). */
public interface OnSendObjectListener {
    void getObject(Object object);
}
