/*
 * Stand-in for the Cocos2d-x engine (not rebuilt): org.cocos2dx.lib.Cocos2dxGLSurfaceView. A plain
 * View that renders nothing; it keeps the engine's own thread (the "GL thread") and its queue, on
 * which queueEvent runs tasks in order, never on the UI thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {

    private static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

    private final HandlerThread mGLThread;
    private final Handler mGLHandler;
    private Cocos2dxEditText mCocos2dxEditText;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        mGLThread = new HandlerThread("GLThread");
        mGLThread.start();
        mGLHandler = new Handler(mGLThread.getLooper());
        mCocos2dxGLSurfaceView = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return mCocos2dxGLSurfaceView;
    }

    public void queueEvent(Runnable r) {
        mGLHandler.post(r);
    }

    public Cocos2dxEditText getCocos2dxEditText() {
        return mCocos2dxEditText;
    }

    public void setCocos2dxEditText(Cocos2dxEditText editText) {
        mCocos2dxEditText = editText;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mGLThread.quitSafely();
    }
}
