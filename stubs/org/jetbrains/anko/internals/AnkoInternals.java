// Stand-in for Anko's AnkoInternals (org.jetbrains.anko, not served by any registry): only the two
// members that app.util.CommonUtils.invokeWithContext calls.
package org.jetbrains.anko.internals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewManager;

public class AnkoInternals {
    public Context getContext(ViewManager manager) {
        if (manager instanceof View) {
            return ((View) manager).getContext();
        }
        throw new IllegalArgumentException(manager + " is not a View");
    }

    public Context wrapContextIfNeeded(Context context, int theme) {
        return theme == 0 ? context : new ContextThemeWrapper(context, theme);
    }
}
