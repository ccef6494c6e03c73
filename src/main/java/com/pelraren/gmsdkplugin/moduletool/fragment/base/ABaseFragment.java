package com.pelraren.gmsdkplugin.moduletool.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelraren.gmsdkplugin.moduletool.annotation.BindEventBus;

import org.greenrobot.eventbus.EventBus;

/** Base of the moduletool fragments: the host as mFragmentContext, EventBus for @BindEventBus. */
public abstract class ABaseFragment extends Fragment {
    /** The host activity, set when the fragment is attached. */
    protected Context mFragmentContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mFragmentContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getClass().isAnnotationPresent(BindEventBus.class) && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
