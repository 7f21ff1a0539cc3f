/*
 * Overrides each of SimpleProvider's data entry points as synchronized, so on one provider
 * instance insert, bulkInsert, query, update, delete and applyBatch never run at the same time
 * across binder threads. A batch holds the lock for all of its operations.
 */
package bratania.android.simpleprovider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A {@link SimpleProvider} whose operations run one at a time.
 */
public abstract class SynchronizedProvider extends SimpleProvider {

  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    return super.insert(uri, values);
  }

  @Override
  public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
    return super.bulkInsert(uri, values);
  }

  /**
   * The lock is held only while the cursor is built; any reading of the cursor afterwards happens
   * outside it.
   */
  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                   String sortOrder) {
    return super.query(uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return super.update(uri, values, selection, selectionArgs);
  }

  @Override
  public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
    return super.delete(uri, selection, selectionArgs);
  }

  /**
   * Java locks are reentrant, so batch operations that call back into insert, update or delete on
   * this provider don't block.
   */
  @Override
  public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
          throws OperationApplicationException {
    return super.applyBatch(operations);
  }
}
