/*
 * Resolves resource ids by name at runtime within the context's own package, for the drawable, id
 * and layout types. Resources.getIdentifier returns 0 when no resource of that name and type
 * exists.
 */
package ui;

import android.content.Context;

public class ResourceUtil {

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }
}
