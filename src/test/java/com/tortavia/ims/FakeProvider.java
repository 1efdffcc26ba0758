/*
 * Keeps test rows in memory, grouped by URI path, and answers query with a MatrixCursor built from
 * them. Tests fill it through add, which returns the provider so calls can be chained, before the
 * app queries it.
 */
package com.tortavia.ims;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A device's provider for the tests (phone book, SMS): rows by URI path, filtered by a selection of
 * the form "column = ?".
 */
public class FakeProvider extends ContentProvider {

	/**
	 * Keyed by the URI path only, so two URIs that differ only in authority or query string share
	 * the same rows.
	 */
	private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<String, List<Map<String, Object>>>();

	/** Adds a row, given as name/value pairs, under the path of the URI. */
	public FakeProvider add(Uri uri, Object... columnValues) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < columnValues.length; i += 2) {
			row.put((String) columnValues[i], columnValues[i + 1]);
		}
		// The first row added under a path creates that path's list; later rows are appended in
		// order.
		tables.computeIfAbsent(uri.getPath(), k -> new ArrayList<Map<String, Object>>()).add(row);
		return this;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// An unknown path gives an empty cursor. Without a projection, the columns are the first
		// row's keys, or "_id" alone when there are no rows.
		List<Map<String, Object>> rows = tables.getOrDefault(uri.getPath(), new ArrayList<Map<String, Object>>());
		String[] columns = projection != null ? projection
				: rows.isEmpty() ? new String[] { "_id" } : rows.get(0).keySet().toArray(new String[0]);
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Map<String, Object> row : rows) {
			// The column is whatever comes before "=" in the selection, trimmed, and only args[0]
			// is compared; String.valueOf lets a stored Long 5 match "5", and a missing column
			// reads as "null".
			if (selection != null && args != null && !String.valueOf(row.get(selection.split("=")[0].trim())).equals(args[0])) {
				continue;
			}
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				// A projected column that a row lacks comes out as null.
				values[i] = row.get(columns[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
