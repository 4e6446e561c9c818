/*
 * Stand-in for the unserved RenderScript blur algorithm that BlurView takes; the blur is cosmetic.
 */
package com.eightbitlab.supportrenderscriptblur;

import android.content.Context;

import eightbitlab.com.blurview.BlurView;

public class SupportRenderScriptBlur implements BlurView.BlurAlgorithm {

    public SupportRenderScriptBlur(Context context) {
    }
}
