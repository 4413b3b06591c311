/*
 * Stand-in for the Cocos2d-x engine (not rebuilt): org.cocos2dx.lib.Cocos2dxEditText, the engine's
 * hidden text field for keyboard input; here a plain EditText.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.widget.EditText;

public class Cocos2dxEditText extends EditText {

    public Cocos2dxEditText(Context context) {
        super(context);
    }
}
