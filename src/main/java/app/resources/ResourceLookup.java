/*
 * Looks up resource IDs by name at runtime through Resources.getIdentifier, searching the
 * context's own package, with one method for each resource type. A null context gives -1 for the
 * int lookups and an empty string for getStringRes. A name that is not found makes getIdentifier
 * return 0.
 */
package app.resources;

import android.content.Context;

/**
 * 资源查找工具类
 * 提供运行时动态资源ID查找方法
 */
public class ResourceLookup {

    /**
     * 查找ID类型的资源
     */
    public static int getIdRes(String name, Context context) {
        if (context != null) {
            return context.getResources().getIdentifier(name, "id", context.getPackageName());
        }
        return -1;
    }

    /**
     * 查找布局资源
     */
    public static int getLayoutRes(String name, Context context) {
        if (context != null) {
            return context.getResources().getIdentifier(name, "layout", context.getPackageName());
        }
        return -1;
    }

    /**
     * 获取字符串资源
     */
    public static String getStringRes(String name, Context context) {
        if (context != null) {
            int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
            // If the name is not found, resId is 0 and getString throws
            // Resources.NotFoundException.
            return context.getString(resId);
        }
        return "";
    }

    /**
     * 查找style资源
     */
    public static int getStyleRes(String name, Context context) {
        if (context != null) {
            return context.getResources().getIdentifier(name, "style", context.getPackageName());
        }
        return -1;
    }

    /**
     * 查找integer资源
     */
    public static int getIntegerRes(String name, Context context) {
        if (context != null) {
            return context.getResources().getIdentifier(name, "integer", context.getPackageName());
        }
        return -1;
    }
}
