package bratania.android.simpleprovider;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import bratania.android.res.Ids;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.Api;
import bratania.android.underdogs.CallSuper;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.underdogs.Throws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A simple implementation of a content provider. Users can define their tables using {@link BaseEmptyTable} and
 * annotation {@link Table}, then easily start using the provider. <b>Note:</b> Transaction is supported here.
 * <p>
 * The classes that will be scanned for tables definition are the ones returned by
 * {@link #getTableClassesContainers()} (by default, this provider).
 * </p>
 * <p>
 * To make it run, add meta-data for tag {@code provider}:
 * 
 * <pre>
 * {@code <meta-data android:name="databaseFileName" android:value="database-filename" />}
 * </pre>
 * 
 * where {@code database-filename} is a value of type {@link String}, or a string resource.
 * </p>
 */
public abstract class SimpleProvider extends ContentProvider {

  /**
   * Equals UriMatcher.NO_MATCH, so a failed match in getUriId comes back as this value. In Java -1
   * % 2 is -1, which makes Contract.isContentItemUriId(-1) true, so check for this value before
   * any parity test.
   */
  protected static final int INVALID_URI = -1;

  public static final String METADATA_DATABASE_FILENAME = "databaseFileName";

  /**
   * These are query parameter names read from the request URI. The shared prefix keeps them apart
   * from the caller's own parameters.
   */
  @Param(dataTypes = {
             String.class,
             int.class},
         type = Param.Type.INPUT)
  public static final String PARAM_LIMIT = "8f0c7dd3-8671-464d-982e-fa8d93658938.limit";
  /**
   * The quoted name must match PARAM_USE_RAW_SQL.
   */
  @NonNull
  public static final String ERR_MSG_USING_PARAM_RAW_SQL_IN_AN_EXPORTED_PROVIDER = "Using parameter "
                                                                                           + "'8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql' within an "
                                                                                           + "exported provider is NOT allowed";
  @Param(dataTypes = {
             boolean.class},
         type = Param.Type.INPUT)
  @Throws(exceptions = SecurityException.class,
          reasons = "Using within an *exported* provider")
  public static final String PARAM_USE_RAW_SQL = "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql";
  @Api(level = Build.VERSION_CODES.FROYO)
  @Param(dataTypes = {
             int.class},
         type = Param.Type.INPUT)
  public static final String PARAM_ON_CONFLICT = "8f0c7dd3-8671-464d-982e-fa8d93658938.on_conflict";
  @Param(dataTypes = {
             boolean.class},
         type = Param.Type.INPUT)
  public static final String PARAM_REPLACE = "8f0c7dd3-8671-464d-982e-fa8d93658938.replace";
  @Param(dataTypes = {
             String.class},
         type = Param.Type.INPUT)
  public static final String PARAM_GROUP_BY = "8f0c7dd3-8671-464d-982e-fa8d93658938.group_by";
  @Param(dataTypes = {
             String.class},
         type = Param.Type.INPUT)
  public static final String PARAM_HAVING = "8f0c7dd3-8671-464d-982e-fa8d93658938.having";
  @Param(dataTypes = {
             boolean.class},
         type = Param.Type.INPUT)
  public static final String PARAM_ALLOW_OPERATION_APPLICATION_EXCEPTION = "8f0c7dd3-8671-464d-982e-fa8d93658938" +
                                                                                   ".allow_operation_application_exception";
  @NonNull
  private static final String CLASSNAME = SimpleProvider.class.getName();
  @NonNull
  private static final AtomicReference<Map<ComponentName, String>> MAP_COMPONENT_NAMES_AUTHORITIES = new
          AtomicReference<Map<ComponentName, String>>();
  @NonNull
  private final SparseArray<Contract> mapContracts = new SparseArray<Contract>();
  @NonNull
  private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  /**
   * False until attachInfo runs.
   */
  @NonNull
  private final AtomicBoolean exported = new AtomicBoolean(false);
  @Nullable
  private volatile SQLiteOpenHelper dbHelper;

  /**
   * Gets a new or created instance of {@code Map<ComponentName, String>}.
   * 
   * @return a new or created instance of {@code Map<ComponentName, String>}
   */
  @NonNull
  protected static final Map<ComponentName, String> getMapComponentNamesAuthorities() {
    // The map is created lazily. If another thread installs its map first, compareAndSet fails and
    // that map is used, so all callers share one instance.
    Map<ComponentName, String> map = MAP_COMPONENT_NAMES_AUTHORITIES.get();
    if (map == null) {
      map = Collections.synchronizedMap(new HashMap<ComponentName, String>());
      if (!MAP_COMPONENT_NAMES_AUTHORITIES.compareAndSet(null, map)) map = MAP_COMPONENT_NAMES_AUTHORITIES.get();
    }
    return map;
  }

  /**
   * Take an advantage of this static method in {@link #getAuthorities(Context, ComponentName)}.
   * 
   * @param context (nonnull)
   * @param providerName
   * @param flags
   * @return the {@link ProviderInfo} matches the given name, or {@code null} if it could not be found
   */
  @Nullable
  public static ProviderInfo getProviderInfo(@NonNull Context context,
                                             @NonNull ComponentName providerName,
                                             int flags) {
    ProviderInfo providerInfo = null;

    // PackageManager.getProviderInfo exists only from GINGERBREAD. Before that, the package's
    // providers are scanned for a matching class name. A missing package is logged and gives null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      try {
        providerInfo = context.getPackageManager().getProviderInfo(providerName, flags);
      } catch (PackageManager.NameNotFoundException err) {
        Log.e("SP_EAFFE9CF_31.0.0", err.getMessage(), err);
      }
    } else {
      try {
        final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(providerName.getPackageName(),
                                                                                   flags |
                                                                                           PackageManager.GET_PROVIDERS);

        if (packageInfo.providers == null) {
          providerInfo = null;
        } else {
          final String providerClassName = providerName.getClassName();
          for (ProviderInfo pi : packageInfo.providers) {
            if (TextUtils.equals(providerClassName, pi.name)) {
              providerInfo = pi;
              break;
            }
          }
        }
      } catch (PackageManager.NameNotFoundException err) {
        Log.e("SP_EAFFE9CF_31.0.0", err.getMessage(), err);
      }
    }

    return providerInfo;
  }

  /**
   * Gets {@link ProviderInfo} of {@code providerClass}.
   * 
   * @param context (nonnull)
   * @param providerClass
   * @param flags
   * @return the {@link ProviderInfo} matches the given name, or {@code null} if it could not be found
   */
  @Nullable
  public static ProviderInfo getProviderInfo(@NonNull Context context,
                                             @NonNull Class<? extends ContentProvider> providerClass,
                                             int flags) {
    return getProviderInfo(context,
                           new ComponentName(context, providerClass),
                           flags);
  }

  /**
   * Gets authorities of a provider.
   * 
   * @param context (nonnull)
   * @param providerName
   * @return authorities of a provider or {@code null} if it could not be found
   */
  @Nullable
  public static String getAuthorities(@NonNull Context context, @NonNull ComponentName providerName) {
    String authorities;

    // containsKey, not a null check, decides a hit. A provider that was not found is cached as
    // null and is never looked up again.
    final Map<ComponentName, String> mapComponentNamesAuthorities = getMapComponentNamesAuthorities();
    if (mapComponentNamesAuthorities.containsKey(providerName)) {
      authorities = mapComponentNamesAuthorities.get(providerName);
    } else {
      final ProviderInfo providerInfo = getProviderInfo(context, providerName, 0);
      if (providerInfo == null) {
        authorities = null;
      } else authorities = providerInfo.authority;

      mapComponentNamesAuthorities.put(providerName, authorities);
    }

    return authorities;
  }

  /**
   * Takes an advantage of method {@link #getAuthorities(Context, ComponentName)} in its implementation.
   * 
   * @param context
   * @param providerClass
   * @return authorities of {@code providerClass} or {@code null} if it could not be found
   */
  @Nullable
  public static String getAuthorities(@NonNull Context context,
                                      @NonNull Class<? extends ContentProvider> providerClass) {
    return getAuthorities(context,
                          new ComponentName(context, providerClass));
  }

  /**
   * Registers a contract for a particular authorities.
   * 
   * @param tableClass (nonnull)
   */
  protected final void registerContract(@NonNull Class<? extends BaseEmptyTable> tableClass) {
    registerContract(getAuthorities(getContext(), getClass()), tableClass);
  }

  /**
   * Registers a contract for a particular authorities.
   * 
   * @param auth (nonnull)
   * @param tableClass (nonnull)
   */
  protected final void registerContract(@NonNull String auth, @NonNull Class<? extends BaseEmptyTable> tableClass) {
    registerContract(auth, new Contract(tableClass));
  }

  /**
   * Registers a contract to a particular authorities.
   * 
   * @param contract (nonnull)
   */
  protected final void registerContract(@NonNull Contract contract) {
    registerContract(getAuthorities(getContext(), getClass()), contract);
  }

  /**
   * Registers a contract to a particular authorities.
   * 
   * @param auth (nonnull)
   * @param contract (nonnull)
   */
  protected final void registerContract(@NonNull String auth, @NonNull Contract contract) {
    // The collection ID and the item ID both map to this contract. The item path appends "/#" so
    // it matches only a numeric row ID.
    mapContracts.put(contract.uriIdContent, contract);
    mapContracts.put(contract.uriIdContentItem, contract);

    uriMatcher.addURI(auth, contract.auth, contract.uriIdContent);
    uriMatcher.addURI(auth, contract.auth + "/#", contract.uriIdContentItem);
  }

  /**
   * Gets a registered contract.
   * 
   * @param uriId
   * @return registered contract or {@code null} if it could not be found
   */
  @Nullable
  protected final Contract getContract(int uriId) {
    return mapContracts.get(uriId);
  }

  /**
   * Gets a registered contract matches the given URI.
   * 
   * @param uri
   * @return registered contract or {@code null} if it could not be found
   */
  @Nullable
  protected final Contract getContract(@NonNull Uri uri) {
    return getContract(getUriId(uri));
  }

  protected void setupContracts() {
    // Only classes declared directly inside each container, extending BaseEmptyTable and carrying
    // @Table, are registered.
    for (final Class<?> tableClassesContainer : getTableClassesContainers())
      for (final Class<?> tableClass : tableClassesContainer.getDeclaredClasses())
        if (BaseEmptyTable.class.isAssignableFrom(tableClass) && tableClass.isAnnotationPresent(Table.class)) {
          @SuppressWarnings("unchecked")
          Class<? extends BaseEmptyTable> _tableClass = (Class<? extends BaseEmptyTable>) tableClass;
          registerContract(_tableClass);
        }
  }

  /**
   * Gets the name of database file.
   * 
   * @return name of the database file or NULL if it could not be found
   */
  @Nullable
  protected String getDatabaseFileName() {
    String databaseFileName = null;

    ProviderInfo providerInfo = getProviderInfo(getContext(),
                                                getClass(),
                                                PackageManager.GET_META_DATA);

    if (providerInfo == null) return null;
    if (providerInfo.metaData == null) return null;

    Object value = providerInfo.metaData.get(METADATA_DATABASE_FILENAME);
    if (value == null) return null;

    // An Integer is taken as a string resource ID; if it cannot be resolved, the error is logged
    // and null is returned. Any other value is used through toString.
    if (value instanceof Integer) try {
      databaseFileName = getContext().getString((Integer) value);
    } catch (Throwable err) {
      Log.e("SP_EAFFE9CF_31.0.0", err.getMessage(), err);
    }
    else databaseFileName = value.toString();

    return databaseFileName;
  }

  /**
   * Tells current version of database. By default, this is {@code 1}.
   * 
   * @return current version of database
   */
  protected int getDatabaseVersion() {
    return 1;
  }

  /**
   * Prepares the database prior creating. <b>Note:</b> This method is called in method
   * {@code onCreate(SQLiteDatabase)} of object {@link SqliteDbHelper}.
   * 
   * @param db target database.
   */
  protected void onBeforeDatabaseCreate(@NonNull SQLiteDatabase db) {/* blank */}

  /**
   * Called after the database has been created. <b>Note:</b> This method is called in method
   * {@code onCreate(SQLiteDatabase)} of object {@link SqliteDbHelper}.
   * 
   * @param db target database.
   */
  protected void onAfterDatabaseCreated(@NonNull SQLiteDatabase db) {/* blank */}

  /**
   * buildDatabase runs only when the file is first created. Raising getDatabaseVersion leaves
   * existing tables untouched unless this is overridden.
   */
  protected void onDatabaseUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {/* do nothing */}

  protected void onDatabaseDowngrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {/* do nothing */}

  /**
   * Returns an array containing all classes that will be scanned for tables definition. Override this method to change
   * default behavior. By default, this provider is in return list.
   * 
   * @return an array containing all classes that will be scanned or {@code null}
   */
  @Nullable
  protected Class<?>[] getTableClassesContainers() {
    return new Class<?>[] {
            getClass()};
  }

  /**
   * Gets current database helper, creating it if needed.
   * 
   * @return an object extends {@link SQLiteOpenHelper}
   */
  @NonNull
  protected final SQLiteOpenHelper getDbHelper() {
    // This uses double-checked locking on the volatile dbHelper. The lock is this subclass's Class
    // object, so all instances of the same provider class share it with restart. onPrepareDatabase
    // runs under the lock, once before each new helper is built.
    SQLiteOpenHelper result = dbHelper;
    if (result == null) synchronized (getClass()) {
      if (dbHelper == null) {
        onPrepareDatabase();
        dbHelper = new SqliteDbHelper(getContext());
      }
      result = dbHelper;
    }
    return result;
  }

  /**
   * Prepares the database prior creating. <b>Note:</b> This method is called in method {@link #getDbHelper()}.
   * 
   * @see #onBeforeDatabaseCreate(SQLiteDatabase)
   * @see #onAfterDatabaseCreated(SQLiteDatabase)
   */
  protected void onPrepareDatabase() {/* by default, do nothing */}

  /**
   * Restarts the provider. This method is very useful in case you need to reload database. <b>Note:</b> Don't forget
   * to call this method <b>before</b> sending notification to client, to make sure that the provider is prepared to
   * serve any query.
   * <p>
   * The steps:
   * <ol>
   * <li>Close current database.</li>
   * <li>Drop current database helper; a new one will be created on next access.</li>
   * </ol>
   * </p>
   */
  public final void restart() {
    // This closes and drops the helper under the same lock as getDbHelper. The next access builds
    // a new helper and calls onPrepareDatabase again.
    if (dbHelper != null) synchronized (getClass()) {
      if (dbHelper != null) dbHelper.close();
      dbHelper = null;
    }
  }

  /**
   * @param uri
   * @return ID of specified URI or {@link #INVALID_URI}
   */
  protected int getUriId(@NonNull Uri uri) {
    return uriMatcher.match(uri);
  }

  /**
   * @param uri
   * @see #uriMatcher
   * @return {@code true} if the specified URI is content type
   */
  protected final boolean isContentUri(@NonNull Uri uri) {
    return isContentUriId(getUriId(uri));
  }

  /**
   * @param id
   * @return {@code true} if the specified URI ID is content type
   */
  protected final boolean isContentUriId(int id) {
    return Contract.isContentUriId(id);
  }

  /**
   * @param uri
   * @return {@code true} if the specified URI is content item type
   */
  protected final boolean isContentItemUri(@NonNull Uri uri) {
    return isContentItemUriId(getUriId(uri));
  }

  /**
   * @param id
   * @return {@code true} if the specified URI ID is content item type
   */
  protected final boolean isContentItemUriId(int id) {
    return Contract.isContentItemUriId(id);
  }

  /**
   * By default, this method just calls {@link #setupContracts()}.
   * 
   * @return {@code true} if the provider was successfully loaded; {@code false} if it failed
   */
  @Override
  @CallSuper
  public boolean onCreate() {
    setupContracts();

    return true;
  }

  /**
   * Records whether the manifest exports this provider; query relies on it to refuse
   * PARAM_USE_RAW_SQL.
   */
  @Override
  public void attachInfo(Context context, ProviderInfo info) {
    super.attachInfo(context, info);

    exported.set(info.exported);
  }

  @Nullable
  @Override
  public String getType(Uri uri) {
    String type = null;
    final int uriId = getUriId(uri);
    // The else binds to the inner if, so it runs only for a matched URI that is not a collection
    // ID.
    if (uriId != INVALID_URI) if (Contract.isContentUriId(uriId)) type = SimpleContract.getContentType(uri
                                                                                                               .getAuthority());
    else if (Contract.isContentItemUriId(uriId)) type = SimpleContract.getContentItemType(uri.getAuthority());

    return type;
  }

  /**
   * Inserts all values into the record specified by {@code uri}. Parameter {@link #PARAM_ON_CONFLICT} will override
   * parameter {@link #PARAM_REPLACE}. The client will be notified by using {@link ContentResolver#notifyChange(Uri,
   * ContentObserver)}.
   */
  @Override
  @TargetApi(Build.VERSION_CODES.FROYO)
  @Api(level = Build.VERSION_CODES.FROYO)
  public Uri insert(Uri uri, ContentValues values) {
    final int uriId = getUriId(uri);
    if (uriId == INVALID_URI) return null;
    // Only collection URIs accept inserts. Item URIs return null, as do read-only tables.
    if (!Contract.isContentUriId(uriId)) return null;

    final Contract contract = getContract(uriId);

    if (contract.table.readOnly()) return null;
    // Both dates get the same timestamp, and only when the caller left them out. This writes into
    // the caller's ContentValues.
    if (BaseTimingTable.class.isAssignableFrom(contract.tableClass)) {
      // AUTOMATICALLY SET DATE CREATED AND DATE MODIFIED IF AT THE FIRST TIME WE INSERT
      final long time = System.currentTimeMillis();
      for (final String key : new String[] {
              BaseTimingTable._DATE_CREATED,
              BaseTimingTable._DATE_MODIFIED})
        if (!values.containsKey(key)) values.put(key, time);
    }

    // BEGIN >>> CHECK FOR MAGICAL PARAMETERS
    Integer onConflict = null;
    // insertWithOnConflict needs FROYO, so older platforms ignore PARAM_ON_CONFLICT. The value
    // goes through Integer.parseInt and is meant to be one of the SQLiteDatabase.CONFLICT_*
    // constants; a non-numeric value throws NumberFormatException.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      final String rawOnConflict = uri.getQueryParameter(PARAM_ON_CONFLICT);
      if (!TextUtils.isEmpty(rawOnConflict)) onConflict = Integer.parseInt(rawOnConflict);
    }
    // PARAM_REPLACE is read only when no on-conflict value was given, so PARAM_ON_CONFLICT takes
    // precedence.
    boolean replace = onConflict == null && SimpleContract.getBooleanQueryParameter(uri,
                                                                                    PARAM_REPLACE,
                                                                                    false);
    // END

    // BEGIN >>> DO THE INSERTING
    Uri ret = null;
    final SQLiteDatabase db = getDbHelper().getWritableDatabase();
    long rowId;

    if (onConflict != null) rowId = db.insertWithOnConflict(contract.table.value(),
                                                            null,
                                                            values,
                                                            onConflict);
    else if (replace) rowId = db.replace(contract.table.value(),
                                         null,
                                         values);
    else rowId = db.insert(contract.table.value(),
                           null,
                           values);

    // insert and replace return -1 on failure; then null is returned and nothing is notified. On
    // success the new row's item URI, e.g. base/42, is both returned and notified.
    if (rowId >= 0) {
      ret = ContentUris.withAppendedId(SimpleContract.getContentItemBaseUri(uri.getAuthority(), contract.tableClass),
                                       rowId);
      // NOTIFY TO CLIENT
      getContext().getContentResolver().notifyChange(ret, null);
    }
    // END

    return ret;
  }

  @TargetApi(Build.VERSION_CODES.FROYO)
  @Api(level = Build.VERSION_CODES.FROYO)
  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    int count = 0;

    final int uriId = getUriId(uri);
    if (uriId != INVALID_URI && Contract.isContentUriId(uriId)) {
      final Contract contract = getContract(uriId);

      // A read-only table yields 0 without opening the database.
      if (contract.table.readOnly()) return count;
      final String table = contract.table.value();
      final SQLiteDatabase db = getDbHelper().getWritableDatabase();

      // BEGIN >>> CHECK FOR MAGICAL PARAMETERS
      Integer onConflict = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        final String rawOnConflict = uri.getQueryParameter(PARAM_ON_CONFLICT);
        if (!TextUtils.isEmpty(rawOnConflict)) onConflict = Integer.parseInt(rawOnConflict);
      }
      boolean replace = onConflict == null && SimpleContract.getBooleanQueryParameter(uri,
                                                                                      PARAM_REPLACE,
                                                                                      false);
      // END

      // BEGIN >>> DO THE INSERTING
      db.beginTransaction();
      try {
        // All rows share one transaction and commit together. A row whose insert returns -1 is
        // skipped without aborting the rest, so count holds only rows that got an ID. Each row
        // gets its own timestamp.
        for (final ContentValues val : values) {
          if (BaseTimingTable.class.isAssignableFrom(contract.tableClass)) {
            // AUTOMATICALLY SET DATE CREATED AND DATE MODIFIED IF AT THE FIRST TIME WE INSERT
            final long time = System.currentTimeMillis();
            for (final String key : new String[] {
                    BaseTimingTable._DATE_CREATED,
                    BaseTimingTable._DATE_MODIFIED})
              if (!val.containsKey(key)) val.put(key, time);
          }

          long rowId;
          if (onConflict != null) rowId = db.insertWithOnConflict(table,
                                                                  null,
                                                                  val,
                                                                  onConflict);
          else if (replace) rowId = db.replace(table, null, val);
          else rowId = db.insert(table, null, val);
          if (rowId >= 0) ++count;
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }

      // END
      if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
    }

    return count;
  }

  /**
   * Queries records from database. Parameter {@link #PARAM_GROUP_BY} and {@link #PARAM_HAVING} are optional.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    final int uriId = getUriId(uri);
    if (uriId == INVALID_URI) return null;

    Cursor cur;
    final SQLiteDatabase db = getDbHelper().getReadableDatabase();
    final boolean useRawSql = SimpleContract.getBooleanQueryParameter(uri, PARAM_USE_RAW_SQL, false);
    // With raw SQL, selection is the whole statement and selectionArgs its arguments; projection,
    // sortOrder and the other parameters are ignored. The exported flag comes from attachInfo, so
    // an exported provider always rejects this.
    if (useRawSql) {
      if (exported.get()) throw new SecurityException(ERR_MSG_USING_PARAM_RAW_SQL_IN_AN_EXPORTED_PROVIDER);
      cur = db.rawQuery(selection, selectionArgs);
    } else {
      final Contract contract = getContract(uriId);
      final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
      qBuilder.setTables(contract.table.value());
      // Item URIs are matched with a "/#" pattern, so the last segment is numeric here. For
      // example, .../notes/7 adds _id=7 in front of the caller's selection.
      if (!Contract.isContentUriId(uriId)) qBuilder.appendWhere("_id=" + uri.getLastPathSegment());

      // The caller's sort order wins, and the table default applies only when none is given. An
      // empty result becomes null, so no ORDER BY is added.
      if (TextUtils.isEmpty(sortOrder) && !TextUtils.isEmpty(contract.table.defaultSortOrder()))
        sortOrder = contract.table.defaultSortOrder();
      if (TextUtils.isEmpty(sortOrder)) sortOrder = null;
      final String groupBy = uri.getQueryParameter(PARAM_GROUP_BY);
      final String having = uri.getQueryParameter(PARAM_HAVING);
      // Passed through as the LIMIT clause text, e.g. "10" or "20,10".
      final String limit = uri.getQueryParameter(PARAM_LIMIT);
      cur = qBuilder.query(db,
                           projection,
                           selection,
                           selectionArgs,
                           groupBy,
                           having,
                           sortOrder,
                           limit);
    }

    // Observers registered for the request URI are told about later changes through this.
    if (cur != null) cur.setNotificationUri(getContext().getContentResolver(), uri);
    return cur;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.FROYO)
  @Api(level = Build.VERSION_CODES.FROYO)
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    final int uriId = getUriId(uri);
    // Returns -1 for an unmatched URI but 0 for a read-only table.
    if (uriId == INVALID_URI) return -1;

    final Contract contract = getContract(uriId);

    if (contract.table.readOnly()) return 0;
    int count = 0;
    final SQLiteDatabase db = getDbHelper().getWritableDatabase();

    // Only the modified date is filled in on update, and only when the caller left it out. This
    // writes into the caller's ContentValues.
    if (BaseTimingTable.class.isAssignableFrom(contract.tableClass) &&
                !values.containsKey(BaseTimingTable._DATE_MODIFIED)) {
      // AUTOMATICALLY SET DATE MODIFIED
      values.put(BaseTimingTable._DATE_MODIFIED, System.currentTimeMillis());
    }

    // BEGIN >> CHECK FOR MAGICAL PARAMETERS
    Integer onConflict = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      final String rawOnConflict = uri.getQueryParameter(PARAM_ON_CONFLICT);
      if (!TextUtils.isEmpty(rawOnConflict)) onConflict = Integer.parseInt(rawOnConflict);
    }
    // END

    final String table = contract.table.value();
    if (Contract.isContentUriId(uriId)) {
      if (onConflict != null) count = db.updateWithOnConflict(table,
                                                              values,
                                                              selection,
                                                              selectionArgs,
                                                              onConflict);
      else count = db.update(table,
                             values,
                             selection,
                             selectionArgs);
    } else {
      String updatedSelection = "_id=" + uri.getLastPathSegment();
      // The caller's selection is joined after AND inside parentheses, so it can only narrow the
      // _id match.
      if (selection != null) updatedSelection = Strings.join(updatedSelection, "AND", '(', selection, ')');

      if (onConflict != null) count = db.updateWithOnConflict(table,
                                                              values,
                                                              updatedSelection,
                                                              selectionArgs,
                                                              onConflict);
      else count = db.update(table,
                             values,
                             updatedSelection,
                             selectionArgs);
    }
    // END

    if (count > 0) getContext().getContentResolver().notifyChange(uri, null);

    return count;
  }

  /**
   * Deletes records from database. The client will be notified by using
   * {@link ContentResolver#notifyChange(Uri, ContentObserver)}.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Unmatched URIs return -1 and read-only tables return 0; neither case notifies anyone.
    int count = -1;

    final int uriId = getUriId(uri);
    if (uriId == INVALID_URI) return count;

    final Contract contract = getContract(uriId);

    if (contract.table.readOnly()) return 0;
    final SQLiteDatabase db = getDbHelper().getWritableDatabase();

    if (Contract.isContentUriId(uriId)) {
      count = db.delete(contract.table.value(),
                        selection,
                        selectionArgs);
    } else {
      // For item .../7 with selection "a=1 OR b=2", the clause becomes "_id=7 AND (a=1 OR b=2)".
      // The parentheses keep the OR from matching rows other than 7.
      String updatedSelection = "_id=" + uri.getLastPathSegment();
      if (selection != null) updatedSelection += " AND (" + selection + ")";
      count = db.delete(contract.table.value(),
                        updatedSelection,
                        selectionArgs);
    }

    // An unfiltered delete notifies observers even when it removed no rows.
    if (count > 0 || selection == null) getContext().getContentResolver().notifyChange(uri, null);

    return count;
  }

  /**
   * All operations run inside one transaction. Each one is applied through this provider's own
   * insert, update or delete, which fetch the writable database from the same helper and so join
   * this transaction. If an exception leaves the loop, setTransactionSuccessful is skipped and
   * everything rolls back.
   */
  @Override
  public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
          throws OperationApplicationException {
    final SQLiteDatabase db = getDbHelper().getWritableDatabase();
    db.beginTransaction();
    ContentProviderResult[] results;
    try {
      results = new ContentProviderResult[operations.size()];
      for (int i = 0; i < results.length; ++i) {
        ContentProviderOperation operation = operations.get(i);
        try {
          // results is passed in so later operations can use back-references to earlier results,
          // such as an inserted row's ID.
          results[i] = operation.apply(this,
                                       results,
                                       i);
        } catch (OperationApplicationException err) {
          // If the operation's URI carries PARAM_ALLOW_OPERATION_APPLICATION_EXCEPTION=true, the
          // failure is only logged, results[i] stays null and the batch goes on. Otherwise the
          // exception aborts and rolls back the whole batch.
          Log.e("SP_EAFFE9CF_31.0.0", err.getMessage(), err);

          final Uri uri = operation.getUri();
          if (!SimpleContract.getBooleanQueryParameter(uri,
                                                       PARAM_ALLOW_OPERATION_APPLICATION_EXCEPTION,
                                                       false)) throw err;
        }
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }

    return results;
  }

  public static class Contract {

    @NonNull
    public final String auth;

    @NonNull
    public final Class<? extends BaseEmptyTable> tableClass;

    @NonNull
    public final Table table;

    private final int uriIdContent;

    private final int uriIdContentItem;

    /**
     * Collection IDs are even and item IDs odd. Contract takes them from Ids.newEvenUid and
     * Ids.newOddUid, and every parity test in the provider relies on that split.
     */
    public static final boolean isContentUriId(int id) {
      return id % 2 == 0;
    }

    public static final boolean isContentItemUriId(int id) {
      return id % 2 != 0;
    }

    /**
     * Creates new instance of {@link Contract}.
     * 
     * @param tableClass (nonnull)
     */
    public Contract(@NonNull Class<? extends BaseEmptyTable> tableClass) {
      this.tableClass = tableClass;
      // Returns null when the class lacks @Table; setupContracts registers only classes that carry
      // it.
      this.table = this.tableClass.getAnnotation(Table.class);
      // auth is a path part taken from the annotation and used as the UriMatcher path under the
      // provider's authority.
      this.auth = SimpleContract.getAuthorityPathPart(table);
      this.uriIdContent = Ids.newEvenUid();
      this.uriIdContentItem = Ids.newOddUid();
    }

  }

  /**
   * Database helper which creates the tables declared in the classes returned by
   * {@link SimpleProvider#getTableClassesContainers()}.
   */
  protected class SqliteDbHelper extends SQLiteOpenHelper {

    /**
     * A null file name gives SQLiteOpenHelper an in-memory database, which is lost when the helper
     * closes. Name and version are read from the provider each time a helper is built.
     */
    public SqliteDbHelper(@NonNull Context context) {
      super(context,
            getDatabaseFileName(),
            null,
            getDatabaseVersion());
    }

    /**
     * The before hook sees an empty database; the after hook sees every table created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      onBeforeDatabaseCreate(db);

      buildDatabase(db);

      onAfterDatabaseCreated(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      onDatabaseUpgrade(db, oldVersion, newVersion);
    }

    /**
     * By default SQLiteOpenHelper throws on downgrade. Here the hook runs instead; by default it
     * does nothing and keeps the existing schema.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      onDatabaseDowngrade(db, oldVersion, newVersion);
    }

    /**
     * Builds all tables defined annotated with {@link Table}. This method should be called in {@link
     * #onCreate(SQLiteDatabase)}.
     * 
     * @param db the target database.
     */
    protected void buildDatabase(@NonNull SQLiteDatabase db) {
      final List<String> sqlCreators = new ArrayList<String>();
      boolean hasForeignKeys = false;

      // Every declared class goes to buildSqlCreator, and an empty result means no table, so the
      // class is skipped. The one-element array is an out parameter that reports foreign keys.
      for (final Class<?> tableClassesContainer : getTableClassesContainers())
        for (final Class<?> tableClass : tableClassesContainer.getDeclaredClasses()) {
          boolean[] hasForeignKeysHolder = new boolean[] {
                  false};
          String sqlCreator = SimpleContract.buildSqlCreator(tableClass, hasForeignKeysHolder);
          if (!TextUtils.isEmpty(sqlCreator)) {
            sqlCreators.add(sqlCreator);
            if (hasForeignKeysHolder[0]) hasForeignKeys = true;
          }
        }

      // Foreign keys are switched on before any CREATE runs. SQLite keeps this setting per
      // connection, not in the file.
      if (hasForeignKeys) {
        db.execSQL(Strings.join("PRAGMA", "foreign_keys = ON;"));
      }

      for (String sqlCreator : sqlCreators)
        db.execSQL(sqlCreator);
    }

  }

}
