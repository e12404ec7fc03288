// Stand-in for the Weex SDK's GlideBasedDrawableLoader (no native renderer).
package org.apache.weex.adapter;

import android.content.Context;

public class GlideBasedDrawableLoader implements IDrawableLoader {
    private final Context mContext;

    public GlideBasedDrawableLoader(Context context) {
        mContext = context;
    }
}
