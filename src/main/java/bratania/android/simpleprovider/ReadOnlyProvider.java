package bratania.android.simpleprovider;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Build;

import bratania.android.underdogs.Api;

import java.util.ArrayList;

/**
 * Base provider for those that want to follow contract that no need to update
 * anything through it. It is <b>read-only</b> :).
 * 
 */
public abstract class ReadOnlyProvider extends SimpleProvider {

  @Override
  public boolean onCreate() {
    // The base result is ignored, so creation is always reported as successful.
    super.onCreate();
    return true;
  }

  @TargetApi(Build.VERSION_CODES.FROYO)
  @Override
  public final Uri insert(Uri uri, ContentValues values) {
    // These methods are final, so subclasses choose only between throwing and returning the
    // default value.
    if (shouldThrowExceptionForModifierMethods())
      throw new UnsupportedOperationException();
    else
      return null;
  }

  @TargetApi(Build.VERSION_CODES.FROYO)
  @Override
  public final int bulkInsert(Uri uri, ContentValues[] values) {
    // 0 means no rows were inserted.
    if (shouldThrowExceptionForModifierMethods())
      throw new UnsupportedOperationException();
    else
      return 0;
  }

  @Override
  public final int delete(Uri uri, String selection, String[] selectionArgs) {
    // 0 means no rows were deleted.
    if (shouldThrowExceptionForModifierMethods())
      throw new UnsupportedOperationException();
    else
      return 0;
  }

  @TargetApi(Build.VERSION_CODES.FROYO)
  @Api(level = Build.VERSION_CODES.FROYO)
  @Override
  public final int update(Uri uri, ContentValues values, String selection,
                          String[] selectionArgs) {
    // 0 means no rows were updated.
    if (shouldThrowExceptionForModifierMethods())
      throw new UnsupportedOperationException();
    else
      return 0;
  }

  @Override
  public final ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
                                                                                                 throws OperationApplicationException {
    // Returns null rather than an empty array.
    if (shouldThrowExceptionForModifierMethods())
      throw new UnsupportedOperationException();
    else
      return null;
  }

  /**
   * This method is called at the beginning of all inherited modifier methods
   * which are {@link #insert(Uri, ContentValues)},
   * {@link #bulkInsert(Uri, ContentValues[])}, {@link #delete(Uri, String, String[])},
   * {@link #update(Uri, ContentValues, String, String[])}, and
   * {@link #applyBatch(ArrayList)}.
   * <p>
   * By default it returns {@code false}, means the modifier methods do nothing
   * and return default values. If you override it and return {@code true}, it
   * will throw {@link UnsupportedOperationException} in the beginning of these
   * inherited methods.
   * </p>
   * 
   * @return {@code false} by default.
   */
  protected boolean shouldThrowExceptionForModifierMethods() {
    // Consulted on every call, so an override may decide per call.
    return false;
  }

}// class ReadOnlyProvider
