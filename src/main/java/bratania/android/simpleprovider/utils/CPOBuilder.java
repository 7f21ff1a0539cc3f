/*
 * Provides static shortcuts for building ContentProviderOperation builders for assert-query,
 * insert, update and delete, with values and selection already applied, plus a helper that gathers
 * finished operations into the ArrayList form that ContentResolver.applyBatch accepts. The shorter
 * overloads delegate to longer ones, passing null selection arguments. The builders are returned
 * unbuilt, so callers can chain more settings before calling build().
 */
package bratania.android.simpleprovider.utils;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.net.Uri;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Builder for {@link ContentProviderOperation}.
 */
public final class CPOBuilder {

	/**
	 * Only static methods are offered, so the constructor is private and no instances are made.
	 */
	private CPOBuilder() {
	}

	@NonNull
	public static ArrayList<ContentProviderOperation> newOperations(@Nullable ContentProviderOperation... ops) {
		// The result is always a new mutable list, so callers can append more operations; null or
		// empty varargs give an empty list, never null.
		ArrayList<ContentProviderOperation> result = new ArrayList<ContentProviderOperation>();
		if (ops != null && ops.length > 0)
			Collections.addAll(result, ops);
		return result;
	}

	@NonNull
	public static Builder newAssertQuery(@NonNull Uri uri) {
		return ContentProviderOperation.newAssertQuery(uri);
	}

	@NonNull
	public static Builder newAssertQuery(@NonNull Uri uri, @NonNull ContentValues values) {
		// Starts from the plain assert builder and sets the expected values that the assertion
		// checks against.
		return newAssertQuery(uri).withValues(values);
	}

	@NonNull
	public static Builder newAssertQuery(@NonNull Uri uri, @NonNull String selection,
			@Nullable String[] selectionArgs) {
		return newAssertQuery(uri).withSelection(selection, selectionArgs);
	}

	@NonNull
	public static Builder newAssertQuery(@NonNull Uri uri, @NonNull String selection) {
		// The cast to String[] is needed because a bare null would match both the String[] and the
		// ContentValues three-argument overloads.
		return newAssertQuery(uri, selection, (String[]) null);
	}

	@NonNull
	public static Builder newAssertQuery(@NonNull Uri uri, @NonNull String selection,
			@Nullable String[] selectionArgs, @NonNull ContentValues values) {
		// The values are applied first and the selection second, both on the same builder.
		return newAssertQuery(uri, values).withSelection(selection, selectionArgs);
	}

	@NonNull
	public static Builder newAssertQuery(@NonNull Uri uri, @NonNull String selection,
			@NonNull ContentValues values) {
		// Plain null is unambiguous here because only one four-argument overload exists.
		return newAssertQuery(uri, selection, null, values);
	}

	@NonNull
	public static Builder newInsert(@NonNull Uri uri) {
		return ContentProviderOperation.newInsert(uri);
	}

	@NonNull
	public static Builder newInsert(@NonNull Uri uri, @NonNull ContentValues values) {
		return newInsert(uri).withValues(values);
	}

	@NonNull
	public static Builder newUpdate(@NonNull Uri uri) {
		return ContentProviderOperation.newUpdate(uri);
	}

	@NonNull
	public static Builder newUpdate(@NonNull Uri uri, @NonNull ContentValues values) {
		return newUpdate(uri).withValues(values);
	}

	@NonNull
	public static Builder newUpdate(@NonNull Uri uri, @NonNull String selection,
			@Nullable String[] selectionArgs, @NonNull ContentValues values) {
		// Reuses the values overload, then narrows the affected rows with the selection.
		return newUpdate(uri, values).withSelection(selection, selectionArgs);
	}

	@NonNull
	public static Builder newUpdate(@NonNull Uri uri, @NonNull String selection,
			@NonNull ContentValues values) {
		return newUpdate(uri, selection, null, values);
	}

	@NonNull
	public static Builder newUpdate(@NonNull Uri uri, @NonNull String selection,
			@Nullable String[] selectionArgs) {
		return newUpdate(uri).withSelection(selection, selectionArgs);
	}

	@NonNull
	public static Builder newUpdate(@NonNull Uri uri, @NonNull String selection) {
		// The cast picks the String[] overload over the ContentValues overload with the same
		// arity.
		return newUpdate(uri, selection, (String[]) null);
	}

	@NonNull
	public static Builder newDelete(@NonNull Uri uri) {
		return ContentProviderOperation.newDelete(uri);
	}

	@NonNull
	public static Builder newDelete(@NonNull Uri uri, @NonNull String selection,
			@Nullable String[] selectionArgs) {
		return newDelete(uri).withSelection(selection, selectionArgs);
	}

	@NonNull
	public static Builder newDelete(@NonNull Uri uri, @NonNull String selection) {
		// Only one three-argument newDelete exists, so no cast is needed.
		return newDelete(uri, selection, null);
	}

}
