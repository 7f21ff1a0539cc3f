package bratania.android.res.intents;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.Arrays;
import java.util.Set;

/**
 * {@link Intent} utilities.
 * 
 */
public final class Intents {

  /**
   * Default constructor
   * 
   */
  private Intents() {
  }

  /**
   * Builds {@link Uri} of {@link Intent} if there is no {@link Uri} yet,
   * appends the extras as query parameters, and saves the result to
   * {@link Intent#getData()} of the input intent.
   * <p>
   * A newly built {@link Uri} has the form:
   * 
   * <pre>
   * {@code [scheme]://[package]/[component class]/[category]...[category]/[action]?[extra key]=[extra value]...}
   * </pre>
   * 
   * </p>
   * <p>
   * Example:
   * 
   * <pre>
   * {@code res://package.name/category.a/category.b/action.x.y}
   * </pre>
   * 
   * </p>
   * 
   * @param context
   *          context. This can't be {@code null}.
   * @param intent
   *          the intent. This can't be {@code null}.
   * @param scheme
   *          a scheme for the final URI. Parameter {@code null} means no
   *          scheme at all.<br>
   *          If the input intent has already a {@link Uri}, this parameter
   *          is ignored. If you want to override, you can set the result of
   *          the final intent to a new one.<br>
   * @return the intent. If {@link Intent#getData()} was {@code null}, a new
   *         {@link Uri} is built; in any case the extras are appended to it.
   */
  @NonNull
  public static Intent buildUri(@NonNull final Context context,
      @NonNull final Intent intent, @Nullable final String scheme) {
    Uri uri = intent.getData();
    if (uri == null) {
      // The package name is always the authority, even when the scheme is null or empty and no
      // scheme is set.
      final Uri.Builder uri_b = (new Uri.Builder()).authority(context
          .getPackageName());
      if (!TextUtils.isEmpty(scheme)) {
        uri_b.scheme(scheme);
      }

      // Component class name
      final ComponentName cmp = intent.getComponent();
      if (cmp != null) {
        final String className = cmp.getClassName();
        if (!TextUtils.isEmpty(className)) {
          uri_b.appendPath(className);
        }
      }

      // Categories
      final Set<String> categories = intent.getCategories();
      if (categories != null) {
        final String[] strings = categories.toArray(new String[categories
            .size()]);
        // Categories come from a set with no fixed order. Sorting makes the same intent always
        // produce the same path.
        Arrays.sort(strings);// To make sure the order of the uri

        for (final String str : strings) {
          if (!TextUtils.isEmpty(str)) {
            uri_b.appendPath(str);
          }
        }
      }// not null categories

      // The action
      final String action = intent.getAction();
      if (!TextUtils.isEmpty(action)) {
        uri_b.appendPath(action);
      }

      // Finish uri
      uri = uri_b.build();
    }// not have data yet

    // Extras
    final Bundle extras = intent.getExtras();
    // Extras are appended even when the intent already had data, so an existing URI gains query
    // parameters.
    if (extras != null && !extras.isEmpty()) {
      final String[] extra_keys = extras.keySet().toArray(
          new String[extras.size()]);
      // Sorting keys gives the same query for the same extras, whatever order the Bundle iterates
      // in.
      Arrays.sort(extra_keys);// To make sure the order of the uri

      // Save extras to uri
      final Uri.Builder uri_b = uri.buildUpon();
      for (final String key : extra_keys) {
        // Values are turned into text with String.valueOf, so a null value becomes "null" and
        // arrays give their identity string. The query holds no round-trippable data.
        uri_b.appendQueryParameter(key, String.valueOf(extras.get(key)));
      }
      uri = uri_b.build();
    }

    intent.setData(uri);
    return intent;
  }// buildUri()

  /**
   * Calls {@link ContentResolver#takePersistableUriPermission(Uri, int)} with
   * {@code resolver}, {@code intent.getData()} and permission
   * {@code intent.getFlags() & flags}.
   * 
   * @param resolver
   *          the resolver.
   * @param intent
   *          the intent.
   * @param flags
   *          flags you want to persist. See
   *          {@link Intent#FLAG_GRANT_READ_URI_PERMISSION} and
   *          {@link Intent#FLAG_GRANT_WRITE_URI_PERMISSION}
   * @since Api 19+
   * @exception RuntimeException
   *              if an error occurred.
   */
  @Api(level = Build.VERSION_CODES.KITKAT)
  public static void takePersistableUriPermission(
      @NonNull final ContentResolver resolver, @NonNull final Intent intent,
      final int flags) {
    // Only flags present both on the intent and in the argument are passed. For example, with
    // intent flags READ and argument READ|WRITE, only READ is taken.
    resolver.takePersistableUriPermission(intent.getData(),
        intent.getFlags() & flags);
  }// takePersistableUriPermission()

  /**
   * Calls public method {@link #takePersistableUriPermission(ContentResolver, Intent, int)}
   * with {@code context.getContentResolver()}.
   * 
   * @param context
   *          the context.
   * @param intent
   *          the intent.
   * @param flags
   *          see {@link #takePersistableUriPermission(ContentResolver, Intent, int)}.
   */
  @Api(level = Build.VERSION_CODES.KITKAT)
  public static void takePersistableUriPermission(@NonNull final Context context,
      @NonNull final Intent intent, final int flags) {
    takePersistableUriPermission(context.getContentResolver(), intent, flags);
  }

  /**
   * Persists all URI permissions of {@code intent}. Calls
   * {@link #takePersistableUriPermission(ContentResolver, Intent, int)} with
   * {@code flags == Intent#FLAG_GRANT_READ_URI_PERMISSION|Intent#FLAG_GRANT_WRITE_URI_PERMISSION}.
   * 
   * @param resolver
   *          the resolver.
   * @param intent
   *          the intent.
   * @since Api 19+
   * @exception RuntimeException
   *              if an error occurred.
   */
  @Api(level = Build.VERSION_CODES.KITKAT)
  public static void takeAllPersistableUriPermissions(@NonNull final ContentResolver resolver,
      @NonNull final Intent intent) {
    // Because of the mask in the call above, asking for both flags still persists only those
    // that the intent itself carries.
    takePersistableUriPermission(resolver, intent,
        Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
  }// takeAllPersistableUriPermissions()

  /**
   * This method calls {@link #takeAllPersistableUriPermissions(ContentResolver, Intent)} with
   * {@code context.getContentResolver()}.
   * 
   * @param context
   *          the context.
   * @param intent
   *          the intent.
   * @since Api 19+
   * @exception RuntimeException
   *              if an error occurred.
   */
  @Api(level = Build.VERSION_CODES.KITKAT)
  public static void takeAllPersistableUriPermissions(@NonNull final Context context,
      @NonNull final Intent intent) {
    takeAllPersistableUriPermissions(context.getContentResolver(), intent);
  }// takeAllPersistableUriPermissions()
  
  /**
   * Creates a copy of a parcelable {@link Message} that is embedded in a key
   * into the {@code intent} extras.
   * <p>
   * <b>IMPORTANCE:</b> You have to call {@link Message#recycle()} on the
   * return, when the {@link Message} is fully consumed.
   * </p>
   * 
   * @param intent
   *          the intent that contains the {@link Message}. This can't be
   *          {@code null}.
   * @param key
   *          a key to get the {@link Message}. This can't be {@code null}.
   * @return a new {@link Message}. This can be {@code null} if nothing
   *         embedded into {@code intent} under the key.
   * @see Message#recycle()
   */
  @Nullable
  public static Message cloneMessage(@NonNull final Intent intent,
      @NonNull final String key) {
    final Message msg = intent.getParcelableExtra(key);
    // Message.obtain makes a pooled copy, so the parcelled original stays unchanged in the extras.
    return msg != null ? Message.obtain(msg) : null;
  }//cloneMessage()

  public static final String SCHEME_MAILTO = "mailto";
  public static final String SCHEME_TEL = "tel";
  public static final String SCHEME_PACKAGE = "package";
  
}// Intents
