package bratania.android.simpleprovider.simplesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.jrae.Base36;
import bratania.android.jrae.JrAE;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.SynchronizedProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * A simple settings provider which is easy to use. This provider is published
 * with column {@link SimpleSettings#COLUMN_VALUE} set to plain text, not encrypted. Please
 * take a look at {@link SimpleSettings#setXValue(Context, String, String)} and
 * {@link SimpleSettings#getXValue(Context, String)}.
 */
public class SimpleSettingsProvider extends SynchronizedProvider {

    /**
     * A blank file name from the superclass falls back to the fixed default, so every instance
     * that does not override it shares one database file.
     */
    @Override
    protected String getDatabaseFileName() {
        String result = super.getDatabaseFileName();
        if (TextUtils.isEmpty(result))
            result = DEFAULT_DATABASE_FILE_NAME;
        return result;
    }

    /**
     * The default database file name is
     * {@code "simple-settings.8f0c7dd3-8671-464d-982e-fa8d93658938.sqlite"}.
     */
    public static final String DEFAULT_DATABASE_FILE_NAME = "simple-settings.8f0c7dd3-8671-464d-982e-fa8d93658938.sqlite";

    @Override
    protected Class<?>[] getTableClassesContainers() {
        return new Class<?>[] {SimpleSettingsProvider.class};
    }

    /**
     * The {@link SimpleSettingsProvider} will insert an unique ID with name
     * {@link SimpleSettings#KEY_UID} to database as soon as it's created. The
     * ID can be read with
     * {@link SimpleSettings#getUid(Context, String)}.
     */
    @Override
    protected void onAfterDatabaseCreated(@NonNull SQLiteDatabase db) {
        // The superclass runs first so the table exists before the UID row is inserted into it.
        super.onAfterDatabaseCreated(db);

        // One timestamp is used for both dates, so a fresh UID row has equal created and modified
        // times.
        long dateCreated = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put(SimpleSettings.COLUMN_KEY, SimpleSettings.KEY_UID);
        // The UID is 512 bytes from SecureRandom.getSeed, stored as Base36 text in the value
        // column. Every setXValue and getXValue derives its key from this row, so replacing or
        // deleting it makes earlier encrypted values unreadable.
        values.put(SimpleSettings.COLUMN_VALUE,
                Base36.toBase36(SecureRandom.getSeed(512))
        );
        values.put(BaseTimingTable._DATE_CREATED, dateCreated);
        values.put(BaseTimingTable._DATE_MODIFIED, dateCreated);

        // This runs only when the database is first created; clearing the data recreates the
        // database and writes a new UID.
        db.insert(SimpleSettings.TABLE_NAME, null, values);
    }

    /**
     * Contract for {@link SimpleSettingsProvider}.
     */
    @Table(SimpleSettings.TABLE_NAME)
    public static class SimpleSettings implements BaseTimingTable {

        /**
         * Table name for settings.
         */
        public static final String TABLE_NAME = "simple_settings";

        /**
         * Prefix for internal keys.
         */
        public static final String KEY_PREFIX =
                "8ceade41-9d23-45b6-ae22-fe4f163f0c7d_";

        /**
         * Key of the unique ID.
         */
        public static final String KEY_UID = KEY_PREFIX + "uid";

        /**
         * Column for key. (type:
         * {@link bratania.android.simpleprovider.annotation.Column.Type#TEXT
         * TEXT}; not {@code NULL})
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_KEY = "key";

        /**
         * Column for value. (type:
         * {@link bratania.android.simpleprovider.annotation.Column.Type#TEXT
         * TEXT})
         */
        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_VALUE = "value";

        /**
         * Holds only constants and static helpers, so it is never instantiated.
         */
        private SimpleSettings() {
        }

        /**
         * Sets value for key. If the key is not existed, just create.
         *
         * @param context   the context.
         * @param authority the content authority of {@link SimpleSettingsProvider} to set the value
         *                  to.
         * @param key       the key.
         * @param value     the value; could be {@code null}.
         */
        public static void setValue(@NonNull Context context, @NonNull String authority,
                @NonNull String key, @Nullable Object value) {
            // The ternary is typed String, so this calls the String overload. A null value stays
            // null rather than becoming the text "null".
            setValue(context, authority, key, value != null? value.toString() : null);
        }

        /**
         * Sets value for key. If the key is not existed, just create.
         *
         * @param context   the context.
         * @param authority the content authority of {@link SimpleSettingsProvider} to set the value
         *                  to.
         * @param key       the key.
         * @param value     the value; could be {@code null}.
         */
        public static void setValue(@NonNull Context context, @NonNull String authority,
                @NonNull String key, @Nullable String value) {
            // COLUMN_KEY is left out here so the update path never rewrites the key; it is added
            // only for the insert below.
            ContentValues values = new ContentValues();
            values.put(COLUMN_VALUE, value);

            Uri uri = SimpleContract.getContentUri(authority, SimpleSettings.class);
            // sqlEscapeString quotes the key and doubles inner quotes, so it's becomes 'it''s' and
            // any key text is matched literally.
            String where = COLUMN_KEY + " = " +
                    DatabaseUtils.sqlEscapeString(key);

            // This is update-then-insert: a count of zero means no row had the key, so one is
            // created. Two callers racing on a new key can both see zero and both insert, because
            // the key column is only NOT NULL and the schema has no unique constraint on it.
            if (context.getContentResolver().update(uri, values, where, null) <= 0) {
                values.put(COLUMN_KEY, key);
                // The values now carry both key and value; with a null value the row holds SQL
                // NULL in the value column.
                context.getContentResolver().insert(uri, values);
            }
        }

        /**
         * Shortcut of
         * {@link #setValue(Context, Class, String, String)}.
         *
         * @param context            the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                the key.
         * @param value              value; could be {@code null}.
         */
        public static void setValue(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key, @Nullable Object value) {
            // Without a cast a null literal could match either overload; because value has the
            // static type Object here, the ternary is typed String and the String overload is
            // chosen.
            setValue(context, providerClass, key, value != null? value.toString() : null);
        }

        /**
         * Shortcut of
         * {@link #setValue(Context, String, String, String)}.
         *
         * @param context            the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                the key.
         * @param value              value; could be {@code null}.
         */
        public static void setValue(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key, @Nullable String value) {
            // The class is resolved to its authority string on each call, and the authority-based
            // overload does the work.
            setValue(context, SimpleProvider.getAuthorities(context, providerClass),
                    key, value
            );
        }

        /**
         * Shortcut of
         * {@link #setValue(Context, String, String)}.
         *
         * @param context the context.
         * @param key     the key.
         * @param value   value; could be {@code null}.
         */
        public static void setValue(@NonNull Context context,
                @NonNull String key, @Nullable Object value) {
            // As in the other Object overloads, the String overload is called.
            setValue(context, key, value != null? value.toString() : null);
        }

        /**
         * Shortcut of
         * {@link #setValue(Context, Class, String, String)}.
         *
         * @param context the context.
         * @param key     the key.
         * @param value   value; could be {@code null}.
         */
        public static void setValue(@NonNull Context context, @NonNull String key,
                @Nullable String value) {
            // The default target is the base SimpleSettingsProvider class; subclasses must be
            // passed explicitly.
            setValue(context, SimpleSettingsProvider.class, key, value);
        }

        /**
         * Gets value of specified key.
         *
         * @param context    the context.
         * @param key        the key.
         * @param authority the content authority of {@link SimpleSettingsProvider} to get the value
         *                  from.
         * @param defaultVal the default value; may be {@code null}.
         * @return {@code defaultVal} if there is no record for the key.
         */
        @Nullable
        public static String getValue(@NonNull Context context,
                @NonNull String authority, @NonNull String key, @Nullable String defaultVal) {
            // Only the value column is requested. Where several rows share a key, only the first
            // one returned is read.
            Cursor cursor = context.getContentResolver().query(
                    SimpleContract.getContentUri(authority, SimpleSettings.class),
                    new String[] {COLUMN_VALUE},
                    COLUMN_KEY + "=" + DatabaseUtils.sqlEscapeString(key), null, null
            );

            try {
                // A null cursor, meaning the provider could not be reached, or an empty cursor
                // leaves defaultVal unchanged.
                if (cursor != null)
                    if (cursor.moveToFirst())
                        defaultVal = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
            } finally {
                // The cursor is closed in finally, so it is released even if reading the column
                // throws.
                if (cursor != null)
                    cursor.close();
            }
            return defaultVal;
        }

        /**
         * Gets value of specified key.
         *
         * @param context               the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                   the key.
         * @param defaultVal            the default value; may be {@code null}.
         * @return {@code defaultVal} if there is no record for the key.
         */
        @Nullable
        public static String getValue(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key, @Nullable String defaultVal) {
            // This overload only resolves the authority and passes defaultVal through unchanged.
            return getValue(context, SimpleProvider.getAuthorities(context, providerClass),
                    key, defaultVal
            );
        }

        /**
         * Shortcut of
         * {@link #getValue(Context, Class, String, String)
         * getValue(context, providerClass, key, null); }
         *
         * @param context               the context.
         * @param key                   the key.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @return {@code null} if there is no record for the key.
         */
        @Nullable
        public static String getValue(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key) {
            // A null default makes "no row" and "stored null" look the same to the caller.
            return getValue(context, providerClass, key, null);
        }

        /**
         * Shortcut of
         * {@link #getValue(Context, Class, String, String)
         * getValue(context, SimpleSettingsProvider.class, key, defaultVal); }
         *
         * @param context    the context.
         * @param key        the key.
         * @param defaultVal the default value; may be {@code null}.
         * @return {@code defaultVal} if there is no record for the key.
         */
        @Nullable
        public static String getValue(@NonNull Context context, @NonNull String key,
                @Nullable String defaultVal) {
            // This targets the base SimpleSettingsProvider authority.
            return getValue(context, SimpleSettingsProvider.class, key, defaultVal);
        }

        /**
         * Shortcut of
         * {@link #getValue(Context, Class, String, String)
         * getValue(context, SimpleSettingsProvider.class, key, null); }
         *
         * @param context the context.
         * @param key     the key.
         * @return {@code null} if there is no record for the key.
         */
        @Nullable
        public static String getValue(@NonNull Context context, @NonNull String key) {
            // This is the same as getValue(context, key, null).
            return getValue(context, key, null);
        }

        /**
         * Gets date when the key is created.
         *
         * @param context   the context.
         * @param authority the content authority of {@link SimpleSettingsProvider} to get the value
         *                  from.
         * @param key       the key.
         * @return the date created, or {@code -1} if there is no record for the key.
         */
        public static long getDateCreated(Context context,
                @NonNull String authority, String key) {
            // The _date_created column comes from BaseTimingTable and holds epoch milliseconds, as
            // written in onAfterDatabaseCreated.
            Cursor cursor = context.getContentResolver().query(
                    SimpleContract.getContentUri(authority, SimpleSettings.class),
                    new String[] {BaseTimingTable._DATE_CREATED},
                    COLUMN_KEY + "=" + DatabaseUtils.sqlEscapeString(key), null, null
            );

            // -1 marks a missing row or unreachable provider; it cannot be confused with a real
            // System.currentTimeMillis() value.
            long result = -1l;
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // When several rows share the key, only the first row's timestamp is
                        // returned.
                        result = cursor.getLong(cursor.getColumnIndex(BaseTimingTable._DATE_CREATED));
                    }
                }
            } finally {
                // The cursor is closed even if getLong throws.
                if (cursor != null)
                    cursor.close();
            }
            return result;
        }

        /**
         * Gets date when the key is created.
         *
         * @param context               the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                   the key.
         * @return the date created, or {@code -1} if there is no record for the key.
         */
        public static long getDateCreated(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key) {
            // This only resolves the provider class to its authority.
            return getDateCreated(context, SimpleProvider.getAuthorities(context, providerClass),
                    key
            );
        }

        /**
         * Shortcut of
         * {@link #getDateCreated(Context, Class, String)
         * getDateCreated(context, SimpleSettingsProvider.class, key); }
         *
         * @param context the context.
         * @param key     the key.
         * @return the date created, or {@code -1} if there is no record for the key.
         */
        public static long getDateCreated(@NonNull Context context, @NonNull String key) {
            // This targets the base SimpleSettingsProvider authority.
            return getDateCreated(context, SimpleSettingsProvider.class, key);
        }

        /**
         * Gets date when the key is modified.
         *
         * @param context   the context.
         * @param authority the content authority of {@link SimpleSettingsProvider} to get the value
         *                  from.
         * @param key       the key.
         * @return the date modified, or {@code -1} if there is no record for the key.
         */
        public static long getDateModified(Context context,
                @NonNull String authority, String key) {
            // The _date_modified column is the BaseTimingTable modification time in epoch
            // milliseconds.
            Cursor cursor = context.getContentResolver().query(
                    SimpleContract.getContentUri(authority, SimpleSettings.class),
                    new String[] {BaseTimingTable._DATE_MODIFIED},
                    COLUMN_KEY + "=" + DatabaseUtils.sqlEscapeString(key), null, null
            );

            // -1 marks a missing row or unreachable provider.
            long result = -1l;
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // When several rows share the key, only the first row's value is returned.
                        result = cursor.getLong(cursor.getColumnIndex(BaseTimingTable._DATE_MODIFIED));
                    }
                }
            } finally {
                // The cursor is closed in finally on every path.
                if (cursor != null)
                    cursor.close();
            }
            return result;
        }

        /**
         * Gets date when the key is modified.
         *
         * @param context               the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                   the key.
         * @return the date modified, or {@code -1} if there is no record for the key.
         */
        public static long getDateModified(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key) {
            // This only resolves the provider class to its authority.
            return getDateModified(context, SimpleProvider.getAuthorities(context, providerClass),
                    key
            );
        }

        /**
         * Shortcut of
         * {@link #getDateModified(Context, Class, String)
         * getDateModified(context, SimpleSettingsProvider.class, key); }
         *
         * @param context the context.
         * @param key     the key.
         * @return the date modified, or {@code -1} if there is no record for the key.
         */
        public static long getDateModified(@NonNull Context context, @NonNull String key) {
            // This targets the base SimpleSettingsProvider authority.
            return getDateModified(context, SimpleSettingsProvider.class, key);
        }

        /**
         * Gets unique ID. See value in {@link #KEY_UID}.
         *
         * @param context   the context.
         * @param authority content authority to get UID
         * @return the unique ID.
         * @throws NullPointerException if there is no ID.
         */
        @NonNull
        public static final byte[] getUid(@NonNull Context context,
                @NonNull String authority) throws NullPointerException {
            // The stored Base36 text is decoded back to bytes. This is the key material for every
            // X method, so it must stay stable for the life of the database.
            byte[] result = Base36.toBytes(getValue(context, authority, KEY_UID, null));
            // An empty decode counts as "no ID", so callers never derive a key from zero bytes. It
            // is reported as a NullPointerException to match the throws clause.
            if (result.length == 0)
                throw new NullPointerException(
                        "It's NOT null, but empty."
                );
            return result;
        }

        /**
         * Gets unique ID. See value in {@link #KEY_UID}.
         *
         * @param context               the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @return the unique ID.
         * @throws NullPointerException if there is no ID.
         */
        @NonNull
        public static final byte[] getUid(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass)
                throws NullPointerException {
            // This only resolves the provider class to its authority.
            return getUid(context, SimpleProvider.getAuthorities(context, providerClass));
        }

        /**
         * Gets unique ID. See value in {@link #KEY_UID}.
         *
         * @param context the context.
         * @return the unique ID.
         * @throws NullPointerException if there is no ID.
         */
        @NonNull
        public static final byte[] getUid(@NonNull Context context) throws NullPointerException {
            // This uses the UID of the base SimpleSettingsProvider authority.
            return getUid(context, SimpleSettingsProvider.class);
        }

        /**
         * Sets value, just like {@link #setValue(Context, String, String)}, but the value is
         * encrypted (using {@link JrAE}).
         * By doing this, if users put a row by Android Platform's functions, like
         * {@link android.content.ContentResolver#update(Uri, ContentValues, String, String[])}, the
         * value cannot be read, unless the presentation layer knows where to decrypt.
         * <p>
         * Actually, there is NO way to prevent the settings from being edited. User can clear to
         * reset all settings. But this way, at least no one can know the real value of an encrypted
         * key, unless he decompiles the presentation layer.
         * <p>
         * If user wants to prevent the settings from being cleared, please read
         * {@link SimpleProvider} for more details.
         *
         * @param context   the context.
         * @param authority the content authority of {@link SimpleSettingsProvider} to set the value
         *                  to.
         * @param key       the key.
         * @param value     value; could be {@code null}
         */
        public static void setXValue(@NonNull Context context, @NonNull String authority,
                @NonNull String key, @Nullable Object value) {
            // The ternary is typed String, so this calls the String overload, and a null value
            // stays null.
            setXValue(context, authority, key, value != null? value.toString() : null);
        }

        /**
         * Sets value, just like {@link #setValue(Context, String, String)}, but the value is
         * encrypted (using {@link JrAE}).
         * By doing this, if users put a row by Android Platform's functions, like
         * {@link android.content.ContentResolver#update(Uri, ContentValues, String, String[])}, the
         * value cannot be read, unless the presentation layer knows where to decrypt.
         * <p>
         * Actually, there is NO way to prevent the settings from being edited. User can clear to
         * reset all settings. But this way, at least no one can know the real value of an encrypted
         * key, unless he decompiles the presentation layer.
         * <p>
         * If user wants to prevent the settings from being cleared, please read
         * {@link SimpleProvider} for more details.
         *
         * @param context   the context.
         * @param authority the content authority of {@link SimpleSettingsProvider} to set the value
         *                  to.
         * @param key       the key.
         * @param value     value; could be {@code null}
         */
        public static void setXValue(@NonNull Context context, @NonNull String authority,
                @NonNull String key, @Nullable String value) {
            // A null value is stored unencrypted as SQL NULL; there is nothing to encrypt, and
            // getXValue treats an empty result as "no value".
            if (value == null) {
                setValue(context, authority, key, value);
                return;
            }

            // The stored form is Base36(encrypt(MD5(UID), plaintext bytes)). getXValue must undo
            // these steps in reverse order: Base36 decode, then decrypt with the same MD5(UID)
            // digest and the same iteration count.
            String encryptedValue;
            try {
                // The UID is read on every call, so an empty UID throws NullPointerException out
                // of this method before anything is written. value.getBytes() uses the platform
                // default charset, and getXValue's new String uses the same one.
                encryptedValue = Base36.toBase36(JrAE.encrypt(context, JrAE.DEFAULT_ITERATION_COUNT,
                        JrAE.digest(JrAE.MD5, getUid(context, authority)), value.getBytes()));
            } catch (NoSuchAlgorithmException e) {
                // If the digest algorithm is unavailable, the failure is only logged and nothing
                // is written, so any old value for the key stays in place.
                Log.e("SP_EAFFE9CF_31.0.0", e.getMessage(), e);
                return;
            }
            // The ciphertext goes through the plain setValue, with the same update-then-insert
            // behaviour.
            setValue(context, authority, key, encryptedValue);
        }

        /**
         * Shortcut of
         * {@link #setXValue(Context, Class, String, Object)
         * setXValue(context, SimpleSettingsProvider.class, key, value); }
         *
         * @param context the context.
         * @param key     the key.
         * @param value   value; could be {@code null}
         */
        public static void setXValue(@NonNull Context context,
                @NonNull String key, @Nullable Object value) {
            // The Object goes to the class-based overload, which converts it to a String.
            setXValue(context, SimpleSettingsProvider.class, key, value);
        }

        /**
         * Shortcut of
         * {@link #setXValue(Context, Class, String, String)
         * setXValue(context, SimpleSettingsProvider.class, key, value); }
         *
         * @param context the context.
         * @param key     the key.
         * @param value   value; could be {@code null}
         */
        public static void setXValue(@NonNull Context context,
                @NonNull String key, @Nullable String value) {
            // This targets the base SimpleSettingsProvider authority.
            setXValue(context, SimpleSettingsProvider.class, key, value);
        }

        /**
         * Shortcut of
         * {@link #setXValue(Context, Class, String, String)}.
         *
         * @param context               the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                   the key.
         * @param value                 value; could be {@code null}
         */
        public static void setXValue(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key, @Nullable Object value) {
            // The ternary is typed String, so this calls the String overload.
            setXValue(context, providerClass, key, value != null? value.toString() : null);
        }

        /**
         * Shortcut of
         * {@link #setXValue(Context, String, String, String)}.
         *
         * @param context   the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key       the key.
         * @param value     value; could be {@code null}
         */
        public static void setXValue(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key, @Nullable String value) {
            // This only resolves the provider class to its authority.
            setXValue(context, SimpleProvider.getAuthorities(context, providerClass), key, value);
        }

        /**
         * Gets the decrypted value of specified key if any. If there is no value, or it fails to
         * decrypt, return {@code null}.
         * <p>
         * This method will use UID in {@link #KEY_UID} to decrypt the value.
         *
         * @param context   the context.
         * @param key       the key.
         * @param authority the content authority of {@link SimpleSettingsProvider} to get the value
         *                  from.
         * @return {@code null} if there is no value, OR it fails to decrypt.
         */
        @Nullable
        public static String getXValue(@NonNull Context context,
                @NonNull String authority, @NonNull String key) {
            // result stays null unless decryption completes, so a missing, NULL or empty stored
            // value all give null.
            String result = null;
            String value = getValue(context, authority, key, null);
            // An empty or NULL stored value is not decrypted; this matches setXValue, which stores
            // null unencrypted.
            if (!TextUtils.isEmpty(value))
                try {
                    // This must mirror setXValue: the same iteration count, the same MD5 digest
                    // of the same UID, and the bytes decoded from Base36. A different UID, for
                    // example after the data is cleared, gives a different key.
                    result = new String(JrAE.decrypt(context, JrAE.DEFAULT_ITERATION_COUNT,
                            JrAE.digest(JrAE.MD5, getUid(context, authority)), Base36.toBytes(value),
                            null));
                } catch (NoSuchAlgorithmException e) {
                    // A missing digest algorithm is logged and turned into a null result rather
                    // than thrown.
                    Log.e("SP_EAFFE9CF_31.0.0", e.getMessage(), e);
                }
            return result;
        }

        /**
         * Shortcut of
         * {@link #getXValue(Context, Class, String)
         * getXValue(context, SimpleSettingsProvider.class, key); }
         *
         * @param context the context.
         * @param key     the key.
         * @return {@code null} if there is no value, OR it fails to decrypt.
         */
        @Nullable
        public static String getXValue(@NonNull Context context, @NonNull String key) {
            // This targets the base SimpleSettingsProvider authority.
            return getXValue(context, SimpleSettingsProvider.class, key);
        }

        /**
         * Shortcut of
         * {@link #getXValue(Context, String, String)}.
         *
         * @param context   the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key       the key.
         * @return {@code null} if there is no value, OR it fails to decrypt.
         */
        @Nullable
        public static String getXValue(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key) {
            // This only resolves the provider class to its authority.
            return getXValue(context, SimpleProvider.getAuthorities(context, providerClass), key);
        }

        /**
         * Gets value as long.
         *
         * @param context    the context.
         * @param key        the key.
         * @param authority  the content authority of {@link SimpleSettingsProvider} to get the
         *                   value from.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value.
         */
        public static long getLong(@NonNull Context context,
                @NonNull String authority,
                @NonNull String key, long defaultVal) {
            // A null default lets "missing" and "stored NULL" both fall through to defaultVal
            // below.
            String value = getValue(context, authority, key, null);
            // Only null or empty text gives defaultVal; any other text that is not a decimal long,
            // such as "1.5" or "abc", throws NumberFormatException to the caller.
            return !TextUtils.isEmpty(value)? Long.parseLong(value) : defaultVal;
        }

        /**
         * Gets value as long.
         *
         * @param context                 the context.
         * @param key                     the key.
         * @param defaultVal              the default value.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @return the value, or {@code defaultVal} if there is no value.
         */
        public static long getLong(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key, long defaultVal) {
            // This only resolves the provider class to its authority.
            return getLong(context, SimpleProvider.getAuthorities(context, providerClass),
                    key, defaultVal
            );
        }

        /**
         * Shortcut of
         * {@link #getLong(Context, Class, String, long)
         * getLong(context, SimpleSettingsProvider.class, key, defaultVal); }
         *
         * @param context    the context.
         * @param key        the key.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value.
         */
        public static long getLong(@NonNull Context context, @NonNull String key, long defaultVal) {
            // This targets the base SimpleSettingsProvider authority.
            return getLong(context, SimpleSettingsProvider.class, key, defaultVal);
        }

        /**
         * Gets value as long. If there is no value, or it fails to decrypt, return {@code
         * defaultVal}.
         *
         * @param context    the context.
         * @param key        the key.
         * @param authority  the content authority of {@link SimpleSettingsProvider} to get the
         *                   value from.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value, OR it fails to decrypt.
         */
        public static long getXLong(@NonNull Context context, @NonNull String authority,
                @NonNull String key, long defaultVal) {
            // getXValue returns null when there is no value or the digest is unavailable, and that
            // null becomes defaultVal below.
            String value = getXValue(context, authority, key);
            // Decrypted text that is not a decimal long throws NumberFormatException rather than
            // returning defaultVal.
            return !TextUtils.isEmpty(value)? Long.parseLong(value) : defaultVal;
        }

        /**
         * Gets value as long. If there is no value, or it fails to decrypt, return {@code
         * defaultVal}.
         *
         * @param context               the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                   the key.
         * @param defaultVal            the default value.
         * @return the value, or {@code defaultVal} if there is no value, OR it fails to decrypt.
         */
        public static long getXLong(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key, long defaultVal) {
            // This only resolves the provider class to its authority.
            return getXLong(context, SimpleProvider.getAuthorities(context, providerClass),
                    key, defaultVal
            );
        }

        /**
         * Gets value as long. If there is no value, or it fails to decrypt, return {@code
         * defaultVal}.
         *
         * @param context    the context.
         * @param key        the key.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value, OR it fails to decrypt.
         */
        public static long getXLong(@NonNull Context context, @NonNull String key, long defaultVal) {
            // This targets the base SimpleSettingsProvider authority.
            return getXLong(context, SimpleSettingsProvider.class, key, defaultVal);
        }

        /**
         * Gets value as integer.
         *
         * @param context    the context.
         * @param key        the key.
         * @param authority  the content authority of {@link SimpleSettingsProvider} to get the
         *                   value from.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value.
         */
        public static int getInt(@NonNull Context context, @NonNull String authority, @NonNull
        String key,
                int defaultVal) {
            // Null and empty text both map to defaultVal.
            String value = getValue(context, authority, key, null);
            // Text outside the int range, such as "3000000000", or text that is not an integer
            // throws NumberFormatException.
            return !TextUtils.isEmpty(value)? Integer.parseInt(value) : defaultVal;
        }

        /**
         * Gets value as integer.
         *
         * @param context                 the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                     the key.
         * @param defaultVal              the default value.
         * @return the value, or {@code defaultVal} if there is no value.
         */
        public static int getInt(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key, int defaultVal) {
            // This only resolves the provider class to its authority.
            return getInt(context, SimpleProvider.getAuthorities(context, providerClass),
                    key, defaultVal
            );
        }

        /**
         * Shortcut of
         * {@link #getInt(Context, Class, String, int)
         * getInt(context, SimpleSettingsProvider.class, key, defaultVal); }
         *
         * @param context    the context.
         * @param key        the key.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value.
         */
        public static int getInt(@NonNull Context context, @NonNull String key, int defaultVal) {
            // This targets the base SimpleSettingsProvider authority.
            return getInt(context, SimpleSettingsProvider.class, key, defaultVal);
        }

        /**
         * Gets value as integer. If there is no value, or it fails to decrypt, return {@code
         * defaultVal}.
         *
         * @param context    the context.
         * @param key        the key.
         * @param authority  the content authority of {@link SimpleSettingsProvider} to get the
         *                   value from.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value, OR it fails to decrypt.
         */
        public static int getXInt(@NonNull Context context, @NonNull String authority,
                @NonNull String key, int defaultVal) {
            // A null result from getXValue maps to defaultVal below.
            String value = getXValue(context, authority, key);
            // Out-of-range or non-integer decrypted text throws NumberFormatException.
            return !TextUtils.isEmpty(value)? Integer.parseInt(value) : defaultVal;
        }

        /**
         * Gets value as integer. If there is no value, or it fails to decrypt, return {@code
         * defaultVal}.
         *
         * @param context               the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                   the key.
         * @param defaultVal            the default value.
         * @return the value, or {@code defaultVal} if there is no value, OR it fails to decrypt.
         */
        public static int getXInt(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key, int defaultVal) {
            // This only resolves the provider class to its authority.
            return getXInt(context, SimpleProvider.getAuthorities(context, providerClass),
                    key, defaultVal
            );
        }

        /**
         * Gets value as integer. If there is no value, or it fails to decrypt, return {@code
         * defaultVal}.
         *
         * @param context    the context.
         * @param key        the key.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value, OR it fails to decrypt.
         */
        public static int getXInt(@NonNull Context context, @NonNull String key, int defaultVal) {
            // This targets the base SimpleSettingsProvider authority.
            return getXInt(context, SimpleSettingsProvider.class, key, defaultVal);
        }

        /**
         * Gets value as double.
         *
         * @param context    the context.
         * @param key        the key.
         * @param authority  the content authority of {@link SimpleSettingsProvider} to get the
         *                   value from.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value.
         */
        public static double getDouble(@NonNull Context context, @NonNull String authority,
                @NonNull String key, double defaultVal) {
            // Null and empty text both map to defaultVal.
            String value = getValue(context, authority, key, null);
            // Double.parseDouble accepts forms like "1e3" and "NaN"; other text throws
            // NumberFormatException.
            return !TextUtils.isEmpty(value)? Double.parseDouble(value) : defaultVal;
        }

        /**
         * Gets value as double.
         *
         * @param context                 the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                     the key.
         * @param defaultVal              the default value.
         * @return the value, or {@code defaultVal} if there is no value.
         */
        public static double getDouble(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key, double defaultVal) {
            // This only resolves the provider class to its authority.
            return getDouble(context, SimpleProvider.getAuthorities(context, providerClass),
                    key, defaultVal
            );
        }

        /**
         * Shortcut to
         * {@link #getDouble(Context, Class, String, double)
         * getDouble(context, SimpleSettingsProvider.class, key, defaultVal); }
         *
         * @param context    the context.
         * @param key        the key.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value.
         */
        public static double getDouble(@NonNull Context context, @NonNull String key,
                double defaultVal) {
            // This targets the base SimpleSettingsProvider authority.
            return getDouble(context, SimpleSettingsProvider.class, key, defaultVal);
        }

        /**
         * Gets value as double. If there is no value, or it fails to decrypt, return {@code
         * defaultVal}.
         *
         * @param context    the context.
         * @param key        the key.
         * @param authority  the content authority of {@link SimpleSettingsProvider} to get the
         *                   value from.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value, OR it fails to decrypt.
         */
        public static double getXDouble(@NonNull Context context, @NonNull String authority,
                @NonNull String key, double defaultVal) {
            // A null result from getXValue maps to defaultVal below.
            String value = getXValue(context, authority, key);
            // Unparseable decrypted text throws NumberFormatException.
            return !TextUtils.isEmpty(value)? Double.parseDouble(value) : defaultVal;
        }

        /**
         * Gets value as double. If there is no value, or it fails to decrypt, return {@code
         * defaultVal}.
         *
         * @param context               the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                   the key.
         * @param defaultVal            the default value.
         * @return the value, or {@code defaultVal} if there is no value, OR it fails to decrypt.
         */
        public static double getXDouble(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key, double defaultVal) {
            // This only resolves the provider class to its authority.
            return getXDouble(context, SimpleProvider.getAuthorities(context, providerClass),
                    key, defaultVal
            );
        }

        /**
         * Gets value as double. If there is no value, or it fails to decrypt, return {@code
         * defaultVal}.
         *
         * @param context    the context.
         * @param key        the key.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value, OR it fails to decrypt.
         */
        public static double getXDouble(@NonNull Context context, @NonNull String key,
                double defaultVal) {
            // This targets the base SimpleSettingsProvider authority.
            return getXDouble(context, SimpleSettingsProvider.class, key, defaultVal);
        }

        /**
         * Gets value as float.
         *
         * @param context    the context.
         * @param key        the key.
         * @param authority  the content authority of {@link SimpleSettingsProvider} to get the
         *                   value from.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value.
         */
        public static float getFloat(@NonNull Context context,
                @NonNull String authority, @NonNull String key,
                float defaultVal) {
            // Null and empty text both map to defaultVal.
            String value = getValue(context, authority, key, null);
            // Values are parsed as float, so "0.1" comes back rounded to float precision;
            // unparseable text throws NumberFormatException.
            return !TextUtils.isEmpty(value)? Float.parseFloat(value) : defaultVal;
        }

        /**
         * Gets value as float.
         *
         * @param context                 the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                     the key.
         * @param defaultVal              the default value.
         * @return the value, or {@code defaultVal} if there is no value.
         */
        public static float getFloat(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key, float defaultVal) {
            // This only resolves the provider class to its authority.
            return getFloat(context, SimpleProvider.getAuthorities(context, providerClass),
                    key, defaultVal
            );
        }

        /**
         * Shortcut to
         * {@link #getFloat(Context, Class, String, float)
         * getFloat(context, SimpleSettingsProvider.class, key, defaultVal); }
         *
         * @param context    the context.
         * @param key        the key.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value.
         */
        public static float getFloat(@NonNull Context context, @NonNull String key,
                float defaultVal) {
            // This targets the base SimpleSettingsProvider authority.
            return getFloat(context, SimpleSettingsProvider.class, key, defaultVal);
        }

        /**
         * Gets value as float. If there is no value, or it fails to decrypt, return {@code
         * defaultVal}.
         *
         * @param context    the context.
         * @param key        the key.
         * @param authority  the content authority of {@link SimpleSettingsProvider} to get the
         *                   value from.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value, OR it fails to decrypt.
         */
        public static float getXFloat(@NonNull Context context, @NonNull String authority,
                @NonNull String key, float defaultVal) {
            // A null result from getXValue maps to defaultVal below.
            String value = getXValue(context, authority, key);
            // Unparseable decrypted text throws NumberFormatException.
            return !TextUtils.isEmpty(value)? Float.parseFloat(value) : defaultVal;
        }

        /**
         * Gets value as float. If there is no value, or it fails to decrypt, return {@code
         * defaultVal}.
         *
         * @param context               the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                   the key.
         * @param defaultVal            the default value.
         * @return the value, or {@code defaultVal} if there is no value, OR it fails to decrypt.
         */
        public static float getXFloat(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key, float defaultVal) {
            // This only resolves the provider class to its authority.
            return getXFloat(context, SimpleProvider.getAuthorities(context, providerClass),
                    key, defaultVal
            );
        }

        /**
         * Gets value as float. If there is no value, or it fails to decrypt, return {@code
         * defaultVal}.
         *
         * @param context    the context.
         * @param key        the key.
         * @param defaultVal the default value.
         * @return the value, or {@code defaultVal} if there is no value, OR it fails to decrypt.
         */
        public static float getXFloat(@NonNull Context context, @NonNull String key,
                float defaultVal) {
            // This targets the base SimpleSettingsProvider authority.
            return getXFloat(context, SimpleSettingsProvider.class, key, defaultVal);
        }

        /**
         * Gets boolean value.
         *
         * @param context   the context.
         * @param key       the key.
         * @param authority the content authority of {@link SimpleSettingsProvider} to get the value
         *                  from.
         * @param defVal    the default value.
         * @return the value, or {@code defVal} if there is no value.
         */
        public static boolean getBoolean(@NonNull Context context,
                @NonNull String authority, @NonNull String key,
                boolean defVal) {
            // Null and empty text both map to defVal.
            String value = getValue(context, authority, key, null);
            // This never throws: only "true", ignoring case, gives true, and any other non-empty
            // text, such as "1" or "yes", gives false, not defVal.
            return !TextUtils.isEmpty(value)? Boolean.parseBoolean(value) : defVal;
        }

        /**
         * Gets boolean value.
         *
         * @param context                 the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                     the key.
         * @param defVal                  the default value.
         * @return the value, or {@code defVal} if there is no value.
         */
        public static boolean getBoolean(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key, boolean defVal) {
            // This only resolves the provider class to its authority.
            return getBoolean(context, SimpleProvider.getAuthorities(context, providerClass),
                    key, defVal
            );
        }

        /**
         * Shortcut of
         * {@link #getBoolean(Context, Class, String, boolean)
         * getBoolean(context, SimpleSettingsProvider.class, key, defVal); }
         *
         * @param context the context.
         * @param key     the key.
         * @param defVal  the default value.
         * @return the value, or {@code defVal} if there is no value.
         */
        public static boolean getBoolean(@NonNull Context context, @NonNull String key,
                boolean defVal) {
            // This targets the base SimpleSettingsProvider authority.
            return getBoolean(context, SimpleSettingsProvider.class, key, defVal);
        }

        /**
         * Gets boolean value. If there is no value, or it fails to decrypt, return {@code
         * defVal}.
         *
         * @param context   the context.
         * @param key       the key.
         * @param authority the content authority of {@link SimpleSettingsProvider} to get the value
         *                  from.
         * @param defVal    the default value.
         * @return the value, or {@code defVal} if there is no value, OR it fails to decrypt.
         */
        public static boolean getXBoolean(@NonNull Context context,
                @NonNull String authority, @NonNull String key,
                boolean defVal) {
            // A null result, meaning no value or an unavailable digest, maps to defVal below.
            String value = getXValue(context, authority, key);
            // Any non-empty decrypted text other than "true", ignoring case, gives false, not
            // defVal.
            return !TextUtils.isEmpty(value)? Boolean.parseBoolean(value) : defVal;
        }

        /**
         * Gets boolean value. If there is no value, or it fails to decrypt, return {@code
         * defVal}.
         *
         * @param context               the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                   the key.
         * @param defVal                the default value.
         * @return the value, or {@code defVal} if there is no value, OR it fails to decrypt.
         */
        public static boolean getXBoolean(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key, boolean defVal) {
            // This only resolves the provider class to its authority.
            return getXBoolean(context, SimpleProvider.getAuthorities(context, providerClass),
                    key, defVal
            );
        }

        /**
         * Gets boolean value. If there is no value, or it fails to decrypt, return {@code
         * defVal}.
         *
         * @param context the context.
         * @param key     the key.
         * @param defVal  the default value.
         * @return the value, or {@code defVal} if there is no value, OR it fails to decrypt.
         */
        public static boolean getXBoolean(@NonNull Context context, @NonNull String key,
                boolean defVal) {
            return getXBoolean(context, SimpleSettingsProvider.class, key, defVal);
        }

        /**
         * Deletes data for key.
         *
         * @param context   the context.
         * @param authority the content authority of {@link SimpleSettingsProvider} to delete the
         *                  value from.
         * @param key       the key.
         * @return rows deleted.
         */
        public static int deleteKey(@NonNull Context context,
                @NonNull String authority, @NonNull String key) {
            // The key is escaped the same way as in setValue, so the delete matches exactly the
            // rows setValue and getValue address.
            Uri uri = SimpleContract.getContentUri(authority, SimpleSettings.class);
            String where = COLUMN_KEY + " = " + DatabaseUtils.sqlEscapeString(key);

            // Every row with the key is removed, so the count can exceed 1 if duplicates were
            // inserted. Deleting KEY_UID makes getUid fail until a new UID row exists.
            return context.getContentResolver().delete(uri, where, null);
        }

        /**
         * Deletes data for key.
         *
         * @param context               the context.
         * @param providerClass the class of {@link SimpleSettingsProvider}.
         * @param key                   the key.
         * @return rows deleted.
         */
        public static int deleteKey(@NonNull Context context,
                @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                @NonNull String key) {
            // This only resolves the provider class to its authority.
            return deleteKey(context, SimpleProvider.getAuthorities(context, providerClass),
                    key
            );
        }

        /**
         * Shortcut to
         * {@link #deleteKey(Context, Class, String)
         * deleteKey(context, SimpleSettingsProvider.class, key); }
         *
         * @param context the context.
         * @param key     the key.
         * @return rows deleted.
         */
        public static int deleteKey(@NonNull Context context, @NonNull String key) {
            // This targets the base SimpleSettingsProvider authority.
            return deleteKey(context, SimpleSettingsProvider.class, key);
        }

    }//SimpleSettings

}
