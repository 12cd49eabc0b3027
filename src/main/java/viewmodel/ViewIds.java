/*
 * Exposes the main view's resource id as one shared constant.
 */
package viewmodel;

import com.mirilor.mc.calculator.free.R;

public final class ViewIds {
    public static final int viewId = R.id.mainView;
}
