/*
 * Stand-in for the Cocos2d-x engine (not rebuilt): org.cocos2dx.lib.Cocos2dxActivity. As the engine
 * does, onCreate calls init(), which sets a FrameLayout holding the edit text and the GL view as
 * content view; runOnGLThread hands tasks to the GL view's own thread. It extends the app's
 * GenericActivity because the app's puzzle screen calls GenericActivity members on it.
 */
package org.cocos2dx.lib;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valvodex.generic.GenericActivity;

public class Cocos2dxActivity extends GenericActivity {

    protected FrameLayout mFrameLayout = null;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public void init() {
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Cocos2dxEditText edittext = new Cocos2dxEditText(this);
        edittext.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mFrameLayout.addView(edittext);

        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        mFrameLayout.addView(mGLSurfaceView);
        mGLSurfaceView.setCocos2dxEditText(edittext);

        setContentView(mFrameLayout);
    }

    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }
}
