// Stand-in for the uni-app host (DCloud's runtime, served by no registry here): its launcher
// Activity. It holds one Weex page (WXSDKInstance) as its screen and forwards its lifecycle to it;
// the page's JS is played by whoever calls getWXSDKInstance().callModuleMethod.
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.taobao.weex.WXSDKInstance;

public class PandoraEntry extends Activity {
    private WXSDKInstance mInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = new WXSDKInstance(this);
        setContentView(mInstance.getContainerView());
        mInstance.onActivityCreate();
    }

    public WXSDKInstance getWXSDKInstance() {
        return mInstance;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInstance.onActivityResume();
    }

    @Override
    protected void onPause() {
        mInstance.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mInstance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        mInstance.onActivityDestroy();
        super.onDestroy();
    }
}
