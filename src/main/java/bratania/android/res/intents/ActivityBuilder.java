package bratania.android.res.intents;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.AttrRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.underdogs.StringRes;
import bratania.android.underdogs.StyleRes;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds easily an {@link Activity} {@link Intent}.
 * 
 */
public class ActivityBuilder extends IntentBuilder
{
    /**
     * Extra keys are prefixed with this class's full name, so they do not clash with extras put by
     * other code on the same intent.
     */
    private static final String CLASSNAME = ActivityBuilder.class.getName();

    /**
     * Holds either a CharSequence or a string resource ID, depending on which setTitle overload
     * was called last; readers must handle both types.
     */
    public static final String EXTRA_TITLE = CLASSNAME + ".TITLE";
    @Param(dataTypes = int.class, type = Param.Type.INPUT)
    public static final String EXTRA_THEME = CLASSNAME + ".THEME";
    @Param(dataTypes = ArrayList.class, itemDataTypes = Integer.class, type = Param.Type.INPUT)
    public static final String EXTRA_STYLES = CLASSNAME + ".STYLES";
    @Param(dataTypes = ArrayList.class, itemDataTypes = Integer.class, type = Param.Type.INPUT)
    public static final String EXTRA_ATTR_STYLES = CLASSNAME + ".ATTR_STYLES";

    public ActivityBuilder(@NonNull Context context, @NonNull Intent source)
    {
        super(context, source);
    }

    public ActivityBuilder(@NonNull Context context, @NonNull Class<? extends Activity> cls)
    {
        this(context, new Intent(context, cls));
    }

    @Override
    @NonNull
    public PendingIntent buildPendingIntent(int requestCode, int flags,
            @Api(level = Build.VERSION_CODES.JELLY_BEAN, required = false) @Nullable Bundle options)
    {
        return buildActivityPendingIntent(requestCode, flags, options);
    }

    @Override
    @NonNull
    public PendingIntent buildPendingIntent(int requestCode, int flags)
    {
        return buildPendingIntent(requestCode, flags, null);
    }

    public void start()
    {
        startActivity();
    }

    /**
     * Starts this Intent.
     * 
     * @param activity the source
     * @param requestCode the request code
     * @param options additional options for how the Activity should be
     *            started. May be null if there are no options. See
     *            {@link android.content.Context#startActivity(android.content.Intent, android.os.Bundle)
     *            Context.startActivity(Intent, Bundle)} for more details.
     * @see Activity#startActivityForResult(Intent, int)
     * @see Activity#startActivityForResult(Intent, int, Bundle)
     */
    public void startForResult(@NonNull Activity activity, int requestCode,
            @Api(level = Build.VERSION_CODES.JELLY_BEAN, required = false) @Nullable Bundle options)
    {
        // The three-argument startActivityForResult only exists from Jelly Bean; on older versions
        // options are silently dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            activity.startActivityForResult(build(), requestCode, options);
        else
            activity.startActivityForResult(build(), requestCode);
    }

    /**
     * Starts this Intent.
     * 
     * @param activity the source.
     * @param requestCode the request code.
     * @see Activity#startActivityForResult(Intent, int)
     */
    public void startForResult(@NonNull Activity activity, int requestCode)
    {
        startForResult(activity, requestCode, null);
    }

    /**
     * Calls {@link Fragment#startActivityForResult(Intent, int)}, with
     * argument is the returned {@link Intent} of {@link #build()}.
     * 
     * @param fragment the source.
     * @param requestCode the request code.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startForResult(@NonNull Fragment fragment, int requestCode)
    {
        fragment.startActivityForResult(build(), requestCode);
    }

    /**
     * Calls {@link Fragment#startActivityForResult(Intent, int, Bundle)}, with
     * 1st argument is the returned {@link Intent} of {@link #build()}.
     * 
     * @param fragment the source.
     * @param requestCode the request code.
     * @param options a bundle of additional options. May be {@code null} if you
     *            don't need it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startForResult(@NonNull Fragment fragment, int requestCode, @Nullable Bundle options)
    {
        fragment.startActivityForResult(build(), requestCode, options);
    }

    @NonNull
    public <T extends ActivityBuilder> T setTitle(@Nullable CharSequence title)
    {
        getIntent().putExtra(EXTRA_TITLE, title);
        return (T) this;
    }

    @NonNull
    public <T extends ActivityBuilder> T setTitle(@StringRes int resTitle)
    {
        // Zero is never a valid resource ID, so it is taken to mean "no title" and clears the
        // extra instead of storing 0.
        if (resTitle != 0)
            getIntent().putExtra(EXTRA_TITLE, resTitle);
        else
            getIntent().removeExtra(EXTRA_TITLE);

        return (T) this;
    }

    /**
     * Sets theme for your {@link Activity}.
     * <p>
     * To get this theme from your {@link Intent}, please use this:
     * 
     * <pre>
     *     int themeId = getIntent().getIntExtra(ActivityBuilder.EXTRA_THEME, 0);
     *     if (themeId != 0)
     *         setTheme(themeId);
     * </pre>
     * 
     * @param resTheme theme resource ID.
     * @return {@code this}
     */
    @NonNull
    public <T extends ActivityBuilder> T setTheme(@StyleRes int resTheme)
    {
        // Zero clears the theme, matching the reader snippet above which treats a missing or zero
        // value as "keep the default theme".
        if (resTheme != 0)
            getIntent().putExtra(EXTRA_THEME, resTheme);
        else
            getIntent().removeExtra(EXTRA_THEME);

        return (T) this;
    }

    @NonNull
    public <T extends ActivityBuilder> T setStyles(@Nullable @StyleRes ArrayList<Integer> styleResIds)
    {
        // An empty list is never stored; null and empty both remove the extra, so readers only see
        // absent or non-empty lists.
        if (styleResIds != null && styleResIds.size() > 0)
            getIntent().putIntegerArrayListExtra(EXTRA_STYLES, styleResIds);
        else
            getIntent().removeExtra(EXTRA_STYLES);

        return (T) this;
    }

    @NonNull
    public <T extends ActivityBuilder> T setStyles(@Nullable @StyleRes int... styleResIds)
    {
        final ArrayList<Integer> list;
        if (styleResIds != null && styleResIds.length > 0)
        {
            list = new ArrayList<>();
            for (final int id : styleResIds)
                list.add(id);
        } //if
        else
            list = null;

        return setStyles(list);
    }

    @NonNull
    public <T extends ActivityBuilder> T setStyles(@Nullable @StyleRes Collection<Integer> styleResIds)
    {
        final ArrayList<Integer> list;
        // An ArrayList is passed straight through, even when empty; the one-argument overload then
        // removes the extra for empty input.
        if (styleResIds instanceof ArrayList<?>)
            list = (ArrayList<Integer>) styleResIds;
        else if (styleResIds != null && styleResIds.size() > 0)
            list = new ArrayList<>(styleResIds);
        else
            list = null;

        return setStyles(list);
    }

    @NonNull
    public <T extends ActivityBuilder> T addStyles(@NonNull @StyleRes int... styleResIds)
    {
        // Appends to the stored list in order, so later styles come after earlier ones; with no
        // stored list this behaves like setStyles.
        ArrayList<Integer> list = getIntent().getIntegerArrayListExtra(EXTRA_STYLES);
        if (list == null)
            list = new ArrayList<>();
        for (final int id : styleResIds)
            list.add(id);

        return setStyles(list);
    }

    @NonNull
    public <T extends ActivityBuilder> T insertStyles(int index, @NonNull @StyleRes int... styleResIds)
    {
        // The index is into the stored list and increments per ID, so the inserted IDs keep their
        // given order; e.g. stored [a, b], insertStyles(1, x, y) gives [a, x, y, b]. An index past
        // the current size throws IndexOutOfBoundsException.
        ArrayList<Integer> list = getIntent().getIntegerArrayListExtra(EXTRA_STYLES);
        if (list == null)
            list = new ArrayList<>();
        for (final int id : styleResIds)
            list.add(index++, id);

        return setStyles(list);
    }

    @NonNull
    public <T extends ActivityBuilder> T setAttrStyles(
            @AttrRes @Nullable ArrayList<Integer> attrStyleResIds)
    {
        // Same rule as styles: null or empty removes the extra.
        if (attrStyleResIds != null && attrStyleResIds.size() > 0)
            getIntent().putIntegerArrayListExtra(EXTRA_ATTR_STYLES, attrStyleResIds);
        else
            getIntent().removeExtra(EXTRA_ATTR_STYLES);

        return (T) this;
    }

    @NonNull
    public <T extends ActivityBuilder> T setAttrStyles(@AttrRes @Nullable int... attrStyleResIds)
    {
        final ArrayList<Integer> list;
        if (attrStyleResIds != null && attrStyleResIds.length > 0)
        {
            list = new ArrayList<>();
            for (final int id : attrStyleResIds)
                list.add(id);
        } //if
        else
            list = null;

        return setAttrStyles(list);
    }

    @NonNull
    public <T extends ActivityBuilder> T setAttrStyles(
            @AttrRes @Nullable Collection<Integer> attrStyleResIds)
    {
        final ArrayList<Integer> list;
        // An ArrayList is passed through as is; other collections are copied only when non-empty.
        if (attrStyleResIds instanceof ArrayList<?>)
            list = (ArrayList<Integer>) attrStyleResIds;
        else if (attrStyleResIds != null && attrStyleResIds.size() > 0)
            list = new ArrayList<>(attrStyleResIds);
        else
            list = null;

        return setAttrStyles(list);
    }

    @NonNull
    public <T extends ActivityBuilder> T addAttrStyles(@NonNull @AttrRes int... attrStyleResIds)
    {
        ArrayList<Integer> list = getIntent().getIntegerArrayListExtra(EXTRA_ATTR_STYLES);
        if (list == null)
            list = new ArrayList<>();
        for (final int id : attrStyleResIds)
            list.add(id);

        return setAttrStyles(list);
    }

    @NonNull
    public <T extends ActivityBuilder> T insertAttrStyles(int index,
            @NonNull @AttrRes int... attrStyleResIds)
    {
        // Inserts at index, advancing it so the IDs stay in argument order; an out-of-range index
        // throws.
        ArrayList<Integer> list = getIntent().getIntegerArrayListExtra(EXTRA_ATTR_STYLES);
        if (list == null)
            list = new ArrayList<>();
        for (final int id : attrStyleResIds)
            list.add(index++, id);

        return setAttrStyles(list);
    }

    /**
     * Sets flags from described values (Add flag
     * {@link Intent#FLAG_ACTIVITY_NEW_TASK}).
     * 
     * @return {@code this}
     */
    @NonNull
    public <T extends ActivityBuilder> T makeNewTask()
    {
        return addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Sets flags from described values (Add flags
     * {@link Intent#FLAG_ACTIVITY_NEW_TASK},
     * {@link Intent#FLAG_ACTIVITY_CLEAR_TOP} and
     * {@link Intent#FLAG_ACTIVITY_CLEAR_TASK}).
     * <p>
     * <b>Notes:</b>
     * <ul>
     * <li>The target activity should be a launcher (use
     * {@link #makeLauncher()} to configure it).</li>
     * </ul>
     * 
     * @return {@code this}
     * @see #makeLauncher()
     */
    @NonNull
    public <T extends ActivityBuilder> T makeRestartTask()
    {
        // CLEAR_TASK only takes effect together with NEW_TASK, which is why both are added here.
        return addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * Sets this {@link Intent} as launcher, i.e. it will be named as
     * Activity, icon, etc... in the Launcher screen.
     * <p>
     * This method does:
     * <ul>
     * <li>Sets action to {@link Intent#ACTION_MAIN}.</li>
     * <li>Adds category {@link Intent#CATEGORY_LAUNCHER}.</li>
     * </ul>
     * 
     * @return {@code this}
     */
    @NonNull
    public <T extends ActivityBuilder> T makeLauncher()
    {
        return setAction(Intent.ACTION_MAIN).addCategories(Intent.CATEGORY_LAUNCHER);
    }
}
