package bratania.android.simpleprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MatrixCursor.RowBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.underdogs.Throws;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * <p>
 * A provider that can serve any file, with strict rules:
 * <ul>
 * <li>It is <b>NOT</b> exported, and it must be allowed to grant URI
 * permissions (checked in
 * {@link android.content.ContentProvider#attachInfo(Context, ProviderInfo)}).</li>
 * <li>URI has authority of provider.</li>
 * <li>File must be <em>absolute</em> and readable.</li>
 * </ul>
 * </p>
 * <p>
 * If you want to use it, simply call {@link UriBuilder} or
 * {@link #getFile(Context, Uri)}
 * </p>
 * 
 */
public class HellFileProvider extends ReadOnlyProvider {

  /**
   * This is optional, since the provider will attempt to detect type by
   * extension (in most of cases).
   */
  @Param(type = Param.Type.INPUT, dataTypes = String.class)
  public static final String PARAM_MIME_TYPE = "8f0c7dd3-8671-464d-982e-fa8d93658938.MIME_TYPE";

  /**
   * Builds content URIs for files. The setters change the fields, and build() writes into the same
   * uriBuilder.
   */
  public static class UriBuilder {

    private final Context context;
    private File file;
    private String mimeType;
    private final Uri.Builder uriBuilder;
    /**
     * Set once setClass() has put an authority on uriBuilder. While it is false, build() falls
     * back to the base provider's authority.
     */
    private boolean hasAuthority = false;

    /**
     * Creates new {@code UriBuilder} with specified context and file.
     * 
     * @param context
     *          the context.
     * @param file
     *          the file which will be shared.
     */
    public UriBuilder(@NonNull Context context, @Nullable File file) {
      uriBuilder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT);
      this.context = context;
      this.file = file;
    }

    /**
     * Creates new {@code UriBuilder} with specified context and {@code null} as
     * file.
     * 
     * @param context
     *          the context.
     */
    public UriBuilder(@NonNull Context context) {
      this(context, null);
    }

    /**
     * Sets the file to be shared.
     * 
     * @param file
     *          the file to share.
     * @return this object, for chaining.
     */
    @NonNull
    public <T extends UriBuilder> T setFile(@Nullable File file) {
      this.file = file;
      // The unchecked cast lets subclasses keep their own type while chaining. A T that is not the
      // real class fails with ClassCastException at the caller.
      return (T) this;
    }

    /**
     * Sets MIME type of file.
     * 
     * @param type
     *          the type.
     * @return this object, for chaining.
     * @see #PARAM_MIME_TYPE
     */
    @NonNull
    public <T extends UriBuilder> T setType(@Nullable String type) {
      this.mimeType = type;
      return (T) this;
    }

    /**
     * Sets the class of HellFileProvider which will be used to share.
     * <p>
     * When you are using multi providers in your application, you need to call
     * this method to set target provider. By default, generated URI has target
     * to {@link HellFileProvider} base provider.
     * </p>
     * 
     * @param cls
     *          the class of HellFileProvider.
     * @return this object, for chaining.
     */
    @NonNull
    public <T extends UriBuilder> T setClass(
      @NonNull Class<? extends HellFileProvider> cls) {
      // Only the authority is taken from cls, and no provider instance is involved.
      uriBuilder.authority(SimpleProvider.getAuthorities(context, cls));
      hasAuthority = true;
      return (T) this;
    }

    @NonNull
    public Uri build() throws IllegalArgumentException {
      if (file == null)
        throw new IllegalArgumentException("File to be shared is null");

      // The default authority is the base HellFileProvider's, so URIs meant for a subclass need
      // setClass() first.
      if (!hasAuthority)
        setClass(HellFileProvider.class);

      // Null and "" both count as unset, so no parameter is added and getType() falls back to
      // extension detection.
      if (!TextUtils.isEmpty(mimeType))
        uriBuilder.appendQueryParameter(PARAM_MIME_TYPE, mimeType);

      return uriBuilder.appendPath(file.getAbsolutePath()).build();
    }
  }// class UriBuilder

  private static final int URI_FILE = 0;

  private static final String[] DEFAULT_OPENABLE_COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

  /**
   * Builds {@code UriMatcher} for passed arguments.
   * 
   * @param context
   *          the context.
   * @param cls
   *          class of target provider.
   * @return the {@code UriMatcher} object.
   */
  @SuppressWarnings("boxing")
  protected static UriMatcher buildUriMatcher(@NonNull Context context,
                                              @NonNull Class<? extends HellFileProvider> cls) {
    final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // "*" matches exactly one path segment, so only URIs shaped like those from UriBuilder resolve
    // to URI_FILE.
    uriMatcher.addURI(getAuthorities(context, cls), "*", URI_FILE);
    return uriMatcher;
  }

  /**
   * Gets the file that was shared with passed URI.
   * <p>
   * If {@code uri} isn't shared with {@link UriBuilder}, the result may be
   * {@code null}.
   * </p>
   * 
   * @param uriMatcher
   *          the {@code UriMatcher}.
   * @param uri
   *          the URI.
   * @return {@code File} object, or {@code null} if there is not file
   *         associated with {@code uri}.
   * @see UriBuilder
   */
  @Nullable
  protected static File getFile(@NonNull UriMatcher uriMatcher,
                                @NonNull Uri uri) {
    switch (uriMatcher.match(uri)) {
    case URI_FILE:
      // getPath() decodes the segment back, e.g. "//sdcard/a.txt", and File collapses the doubled
      // slash. Neither existence nor access is checked here.
      return new File(uri.getPath());
    }

    // Reached for a different authority or more than one segment.
    return null;
  }

  /**
   * Gets the file that was shared with passed URI, matched against the
   * authority of provider {@code cls}.
   * <p>
   * If {@code uri} isn't shared with {@link UriBuilder}, the result may be
   * {@code null}.
   * </p>
   * 
   * @param context
   *          the context.
   * @param cls
   *          class of base provider.
   * @param uri
   *          the URI.
   * @return {@code File} object, or {@code null} if there is not file
   *         associated with {@code uri}.
   * @see UriBuilder
   */
  @Nullable
  public static File getFile(@NonNull Context context,
                             @NonNull Class<? extends HellFileProvider> cls,
                             @NonNull Uri uri) {
    // A new matcher is built on every call, while the instance method getFile(Uri) reuses the one
    // from onCreate().
    return getFile(buildUriMatcher(context, cls), uri);
  }

  /**
   * Gets the file that was shared with passed URI, matched against the
   * authority of {@link HellFileProvider}.
   * <p>
   * If {@code uri} isn't shared with {@link UriBuilder}, the result may be
   * {@code null}.
   * </p>
   * 
   * @param context
   *          the context.
   * @param uri
   *          the URI.
   * @return {@code File} object, or {@code null} if there is not file
   *         associated with {@code uri}.
   * @see UriBuilder
   */
  @Nullable
  public static File getFile(@NonNull Context context, @NonNull Uri uri) {
    // Matches only the base provider's authority, so URIs built with setClass() for a subclass
    // give null here.
    return getFile(context, HellFileProvider.class, uri);
  }

  private UriMatcher uriMatcher;

  @Override
  public boolean onCreate() {
    // getClass() is the runtime class, so each subclass matches its own authority.
    uriMatcher = buildUriMatcher(getContext(), getClass());
    return true;
  }

  @Override
  @Throws(exceptions = { SecurityException.class, SecurityException.class }, reasons = {
                                                                                       "If the provider is exported",
                                                                                       "If it can NOT grant permissions to URIs" })
  public void attachInfo(Context context, ProviderInfo info)
                                                            throws SecurityException {
    // Base setup runs first, and the framework calls onCreate() from within it, so the matcher
    // exists before these checks.
    super.attachInfo(context, info);

    // Throwing here stops the provider from being attached at all.
    if (info.exported)
      throw new SecurityException("HellFileProvider should NOT be exported");

    // A provider that is not exported is reachable by other apps only through granted URI
    // permissions.
    if (!info.grantUriPermissions)
      throw new SecurityException(
        "HellFileProvider should be allowed to grant its URIs permissions");
  }// attachInfo()

  @Override
  public String getType(Uri uri) {
    switch (uriMatcher.match(uri)) {
    case URI_FILE: {
      // An explicit type from UriBuilder.setType() wins, and the fallbacks run only when it is
      // null or empty.
      String result = uri.getQueryParameter(PARAM_MIME_TYPE);

      // The extension is read from the last segment of the encoded URI string, e.g. ...%2Fa.txt
      // gives txt.
      if (TextUtils.isEmpty(result))
        result =
                 MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));

      // As a last resort this uses the generic item type for this provider's authority, so a
      // matched URI yields null only if that lookup does.
      if (TextUtils.isEmpty(result))
        result =
                 SimpleContract.getContentItemType(getAuthorities(getContext(),
                   getClass()));

      return result;
    }

    }

    // An unmatched URI gives null.
    return null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                      String sortOrder) {
    switch (uriMatcher.match(uri)) {
    case URI_FILE: {
      final File file = getFile(uri);
      // Selection, selection arguments and sort order are ignored, and the cursor always has
      // exactly one row.
      MatrixCursor result =
                            new MatrixCursor(projection == null ? DEFAULT_OPENABLE_COLUMNS
                                                               : projection);
      final RowBuilder row = result.newRow();

      // Columns other than DISPLAY_NAME and SIZE are kept but filled with null, so any projection
      // is accepted.
      for (final String column : result.getColumnNames()) {
        if (OpenableColumns.DISPLAY_NAME.equals(column)) {
          row.add(file != null ? file.getName() : null);
        } else if (OpenableColumns.SIZE.equals(column)) {
          // File.length() gives 0 for a missing file, so SIZE is 0 rather than null in that case.
          if (file != null)
            row.add(file.length());
          else
            row.add(null);
        } else {
          row.add(null);
        }
      }

      return result;
    }

    }

    return null;
  }// query()

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
                                                            throws FileNotFoundException {
    switch (uriMatcher.match(uri)) {
    case URI_FILE:
      // A null or empty mode falls through to a null result.
      if (!TextUtils.isEmpty(mode)) {
        mode = mode.toLowerCase();
        // Letters are tested by containment, so their order does not matter: "wr" is the same as
        // "rw".
        final boolean READ = mode.contains("r");
        final boolean WRITE = mode.contains("w");
        final boolean TRUNCATE = mode.contains("t");
        final boolean APPEND = mode.contains("a");
        final int realMode;
        // Branches run from widest to narrowest. A mode with neither r nor w, such as "t", breaks
        // out and returns null.
        if (READ && WRITE && TRUNCATE)
          realMode = ParcelFileDescriptor.MODE_READ_WRITE
                     | ParcelFileDescriptor.MODE_TRUNCATE;
        else if (READ && WRITE)
          realMode = ParcelFileDescriptor.MODE_READ_WRITE;
        else if (WRITE && TRUNCATE)
          realMode = ParcelFileDescriptor.MODE_WRITE_ONLY
                     | ParcelFileDescriptor.MODE_TRUNCATE;
        else if (READ)
          realMode = ParcelFileDescriptor.MODE_READ_ONLY;
        else if (WRITE)
          realMode = ParcelFileDescriptor.MODE_WRITE_ONLY;
        else
          break;

        // Only an existing, regular, readable file is opened, even for write-only modes; anything
        // else gives null. Because the file must already exist, MODE_CREATE is not added.
        final File file = getFile(uri);
        if (file != null && file.isFile() && file.canRead())
          return ParcelFileDescriptor.open(file, APPEND ? realMode | ParcelFileDescriptor.MODE_APPEND : realMode);
      }
      break;
    }

    return null;
  }// openFile()

  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode)
                                                                throws FileNotFoundException {
    switch (uriMatcher.match(uri)) {
    case URI_FILE:
      final File file = getFile(uri);
      // Readability is checked before openFile(), which repeats its own check.
      if (file != null && file.canRead()) {
        final ParcelFileDescriptor descriptor = openFile(uri, mode);
        // The descriptor covers the whole file from offset 0, with its length left unknown.
        if (descriptor != null)
          return new AssetFileDescriptor(descriptor, 0,
                                         AssetFileDescriptor.UNKNOWN_LENGTH);
      }
      break;
    }

    return null;
  }// openAssetFile()

  /**
   * Shortcut for {@link #getFile(UriMatcher, Uri)}.
   * 
   * @param uri
   *          the URI which may come from this provider.
   * @return related file.
   * @see #getFile(UriMatcher, Uri)
   */
  @Nullable
  protected File getFile(@NonNull Uri uri) {
    // Uses the matcher built in onCreate() for this class's authority.
    return getFile(uriMatcher, uri);
  }

}// class HellFileProvider
