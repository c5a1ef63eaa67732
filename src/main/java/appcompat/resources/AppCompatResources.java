/*
 * Returns color state lists and drawables for a context. On API 23 and above, color state lists
 * come straight from the platform. Below that, a per-context cache is checked first; on a miss,
 * non-color resources are inflated from XML with the context's theme. Successful inflations are
 * cached together with the configuration they were made under. Color literals and failed
 * inflations go to the framework and are not cached. Drawables are delegated entirely to
 * ResourceManagerInternal.
 */
package appcompat.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;

import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

@SuppressLint({"RestrictedAPI"})
public final class AppCompatResources
{
    // One TypedValue per thread, created on first use and reused, so resolving a resource type
    // does not allocate on every call.
    public static final ThreadLocal<TypedValue> tlsValue = new ThreadLocal<>();
    // Keys are held weakly, so a context that is otherwise unreachable can drop out along with its
    // entries. Each SparseArray maps a resource id to its entry.
    public static final WeakHashMap<Context, SparseArray<CacheEntry>> colorStateListCache = new WeakHashMap<>(0);
    // Guards every read and write of colorStateListCache, since neither WeakHashMap nor
    // SparseArray synchronizes itself.
    public static final Object cacheLock = new Object();

    // An entry is valid only while the context's current configuration equals the one stored here.
    public static final class CacheEntry {
        public final ColorStateList colorStateList;
        public final Configuration configuration;

        public CacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }

    public static ColorStateList loadColorStateList(Context context, int i) {
        ColorStateList colorStateList;
        ColorStateList colorStateList2;
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(i);
        }
        Object obj = cacheLock;
        synchronized (obj) {
            SparseArray<CacheEntry> sparseArray = colorStateListCache.get(context);
            colorStateList = null;
            if (sparseArray == null || sparseArray.size() <= 0) {
                colorStateList2 = null;
            } else {
                CacheEntry cacheEntry = sparseArray.get(i);
                colorStateList2 = null;
                if (cacheEntry != null) {
                    // A stale entry is removed rather than returned, so that id is inflated again
                    // and re-cached under the new configuration.
                    if (cacheEntry.configuration.equals(context.getResources().getConfiguration())) {
                        colorStateList2 = cacheEntry.colorStateList;
                    } else {
                        sparseArray.remove(i);
                    }
                }
            }
        }
        if (colorStateList2 != null) {
            return colorStateList2;
        }
        Resources resources = context.getResources();
        ThreadLocal<TypedValue> threadLocal = tlsValue;
        TypedValue typedValue = threadLocal.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            threadLocal.set(typedValue);
        }
        // resolveRefs is true, so a reference to another resource is followed and type describes
        // the final value.
        resources.getValue(i, typedValue, true);
        int i2 = typedValue.type;
        // 28 to 31 is the TypedValue color-int range, so a plain color literal skips XML
        // inflation.
        boolean z = i2 >= 28 && i2 <= 31;
        if (!z) {
            Resources resources2 = context.getResources();
            XmlResourceParser xml = resources2.getXml(i);
            try {
                colorStateList = ColorStateListInflaterCompat.createFromXml(resources2, xml, context.getTheme());
            } catch (Exception e) {
                // The exception is swallowed; colorStateList stays null and the framework fallback
                // below handles the id.
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            }
        }
        if (colorStateList != null) {
            addCachedColorStateList(context, i, colorStateList);
            return colorStateList;
        }
        return Build.VERSION.SDK_INT >= 23 ? context.getColorStateList(i) : context.getResources().getColorStateList(i);
    }

    public static void addCachedColorStateList(Context context, int i, ColorStateList colorStateList) {
        synchronized (cacheLock) {
            WeakHashMap<Context, SparseArray<CacheEntry>> weakHashMap = colorStateListCache;
            SparseArray<CacheEntry> sparseArray = weakHashMap.get(context);
            if (sparseArray == null) {
                sparseArray = new SparseArray<>();
                weakHashMap.put(context, sparseArray);
            }
            // The configuration is captured at the moment of caching, which is what the equality
            // check in loadColorStateList compares against.
            sparseArray.append(i, new CacheEntry(colorStateList, context.getResources().getConfiguration()));
        }
    }

    public static Drawable loadDrawable(Context context, int i) {
        return ResourceManagerInternal.get().getDrawable(context, i);
    }
}
