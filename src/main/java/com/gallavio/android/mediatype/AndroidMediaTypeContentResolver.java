/*
 * Queries the Android content providers behind the URIs a subclass supplies and turns the rows
 * into maps of column name to text. getRemoteStatus and getItems both walk getUris in order and
 * stop at the first URI whose query yields a row. getRemoteStatus returns one column of that first
 * row, while getItems returns every row, each converted by composeItem into a MediaStoreItem.
 * composeItem picks each column's type through Cursor.getType, or through the wrapped CursorWindow
 * on releases before Honeycomb. getFileBeforeRename works on a local table instead, looking for
 * the first stored path whose file is gone.
 */
package com.gallavio.android.mediatype;

import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Build;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypeContentResolver;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Base class to retrieve the content provider information related to an
 * item in the Android media providers. The subclasses provide the content
 * URIs that are queried.
 */
public abstract class AndroidMediaTypeContentResolver extends MediaTypeContentResolver {
    
    private static final String TAG_LOG = AndroidMediaTypeContentResolver.class.getSimpleName();
    
    /**
     * Supplies the content resolver for every provider query below.
     */
    protected Context context;
    protected Configuration configuration;

    /**
     * The configuration is read from the controller once, at construction.
     */
    public AndroidMediaTypeContentResolver(Controller controller, Context context) {
        this.context = context;
        this.configuration = controller.getConfiguration();
    }

    /**
     * One provider row as a map from column name to its value as text; columns that composeItem
     * does not read, such as null or blob values, are simply absent.
     */
    public static class MediaStoreItem {
        
        private HashMap<String, String> item;

        public MediaStoreItem() {
            item = new HashMap<String, String>();
        }

        /**
         * A repeated key replaces the earlier value.
         */
        public void add(String key, String value) {
            item.put(key, value);
        }

        /**
         * Returns the live map, so changes made by the caller show up in this item.
         */
        public HashMap<String, String> getItem() {
            return item;
        }
    }
    
    /**
     * Tries each URI from getUris in order and returns the columnName value from the first row of
     * the first query that yields any row, or null if every cursor is null or empty. columnName
     * should be one of the projected columns, since getColumnIndex gives -1 for a column not in
     * the result.
     */
    protected String getRemoteStatus(String[] projection, String selection, String[] selectionArgs, String columnName) {
        Cursor statusCursor = null;
        for (Uri contentUri: getUris()) {
            statusCursor = context.getContentResolver().query(
                    contentUri, 
                    projection, 
                    selection, 
                    selectionArgs, 
                    null);
            if (statusCursor != null) {
                if (statusCursor.moveToFirst()) {
                    String column = statusCursor.getString(statusCursor.getColumnIndex(columnName));
                    // The cursor is closed before returning so it does not outlive the value read
                    // from it.
                    statusCursor.close();
                    return column;
                } else {
                    statusCursor.close();
                }
            } else {
                // A null cursor is only logged, and the loop goes on to the next URI.
                printNullCursorError(projection, selection, selectionArgs, columnName, contentUri);
            }
        }
        
        return null;
    }

    /**
     * Logs nothing unless INFO is loggable, and skips any parameter that is null.
     */
    private void printNullCursorError(String[] projection, String selection, String[] selectionArgs, String columnName, Uri contentUri) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Cursor is null. Following more info about the parameters:");
            if (projection != null) {
                Log.info(TAG_LOG, "projection: " + Arrays.toString(projection));
            }
            if (selection != null) {
                Log.info(TAG_LOG, "selection: " + selection);
            }
            if (selectionArgs != null) {
                Log.info(TAG_LOG, "selectionArgs: " + Arrays.toString(selectionArgs));
            }
            if (columnName != null) {
                Log.info(TAG_LOG, "columnName: " + columnName);
            }
            if (contentUri != null) {
                Log.info(TAG_LOG, "uri: " + contentUri);
            }
        }
    }
    
    /**
     * Returns the rows of the first URI whose query yields at least one row, or null rather than
     * an empty list when none does. Example: with two URIs where the first gives an empty cursor
     * and the second three rows, the result holds exactly those three items.
     */
    protected List<MediaStoreItem> getItems(String[] projection, String selection, String[] selectionArgs) {
        List<MediaStoreItem> storeItems = new ArrayList<MediaStoreItem>();
        
        Cursor itemsCursor = null;
        // Records whether the current cursor had a first row; it decides both the reading and the
        // early return.
        boolean loop = false;
        for (Uri contentUri: getUris()) {
            itemsCursor = context.getContentResolver().query(
                    contentUri, 
                    projection, 
                    selection, 
                    selectionArgs, 
                    null);
            if (itemsCursor == null) {
                printNullCursorError(projection, selection, selectionArgs, null, contentUri);
            } else {
                loop = itemsCursor.moveToFirst();
                if (loop) {
                    do {
                        storeItems.add(composeItem(projection, itemsCursor));
                    } while (itemsCursor.moveToNext());
                }
                
                if (itemsCursor != null) {
                    itemsCursor.close();
                }
                // Returning only after close keeps every cursor closed whether or not its rows
                // were used; an empty cursor falls through to the next URI.
                if (loop) {
                    return storeItems;
                }
            }
        }
        
        return null;
    }

    /**
     * Subclasses give the URIs in the order they are tried; both query methods stop at the first
     * URI that yields a row.
     */
    protected abstract Uri[] getUris();

    /**
     * Converts the cursor's current row without moving it. Numbers become their decimal text, and
     * a column whose type is none of long, float or string gets no entry.
     */
    protected static MediaStoreItem composeItem(String[] projection, Cursor itemsCursor) {
        MediaStoreItem item = new MediaStoreItem();
        for (String selectedField: projection) {
            // Cursor.getType only exists from Honeycomb on, so older releases look up the column
            // type in the underlying CursorWindow instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // Cursor here is mCursor (field of android.database.CursorWrapper)
                // convert it
                CursorWrapper cur = (CursorWrapper) itemsCursor;
                // get the declared field mCursor
                Class<CursorWrapper> CursorWrapperClass = CursorWrapper.class;
                try {
                    // Reaches the cursor wrapped by CursorWrapper through reflection, so on this
                    // path the cursor passed in must be a CursorWrapper and its inner cursor an
                    // AbstractWindowedCursor, or the casts throw.
                    Field f = CursorWrapperClass.getDeclaredField("mCursor");
                    f.setAccessible(true);
                    AbstractWindowedCursor w = (AbstractWindowedCursor) f.get(cur);
                    CursorWindow window = w.getWindow();
                    // The row position comes from the inner cursor, because the window is indexed
                    // by that cursor's rows.
                    int row = w.getPosition();
                    int i = itemsCursor.getColumnIndex(selectedField);
                    // Long is tested before float and string, so each column is read with the
                    // first type that matches.
                    if (window.isLong(row, i)) {
                        item.add(selectedField, String.valueOf(itemsCursor.getLong(itemsCursor.getColumnIndex(selectedField))));
                    } else if (window.isFloat(row, i)) {
                        item.add(selectedField, String.valueOf(itemsCursor.getFloat(itemsCursor.getColumnIndex(selectedField))));
                    } else if (window.isString(row, i)) {
                        item.add(selectedField, itemsCursor.getString(itemsCursor.getColumnIndex(selectedField)));
                    }
                } catch (NoSuchFieldException e) {
                    Log.error(TAG_LOG, "Error extrating field", e);
                } catch (IllegalAccessException e) {
                    Log.error(TAG_LOG, "Error extrating field", e);
                }
            } else {
                switch (itemsCursor.getType(itemsCursor.getColumnIndex(selectedField))) {
                    case Cursor.FIELD_TYPE_FLOAT:
                        item.add(selectedField, String.valueOf(itemsCursor.getFloat(itemsCursor.getColumnIndex(selectedField))));
                        break;
                    // Integer columns are read as long, so values beyond the 32-bit range come
                    // through unchanged.
                    case Cursor.FIELD_TYPE_INTEGER:
                        item.add(selectedField, String.valueOf(itemsCursor.getLong(itemsCursor.getColumnIndex(selectedField))));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        item.add(selectedField, itemsCursor.getString(itemsCursor.getColumnIndex(selectedField)));
                        break;
                }
            }
        }
        return item;
    }
    
    protected File getFileBeforeRename(Table dataTable, String whereClause) {
       QueryResult results = null;
       File file = null;
        
       try {
           dataTable.open();
           results = dataTable.query(new String[] {"item_path"}, null,
                                 whereClause, null, null, null, null, null, null, true);

           while(results.hasMoreElements()) {
               Tuple item  = results.nextElement();
               String path = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
               if (Log.isLoggable(Log.DEBUG)) {
                   Log.debug(TAG_LOG, "Path of file before rename: " + path);
               }

               if (path != null) {
                   // Stored paths may carry the scheme, so it is removed to give every checked and
                   // returned path the same plain file system form.
                   if (path.startsWith("file://")) {
                       path = path.substring("file://".length());
                   }
                   
                   File auxFile = new File(path); 
                   if (!auxFile.exists()) {
                       if (Log.isLoggable(Log.DEBUG)) {
                           Log.debug(TAG_LOG, "Path of file before rename: " + path + ", doesn't exist, should be this one!");
                       }
                       file = auxFile;
                       // The first missing file wins, and later rows are not checked.
                       break;
                   }
               }
           }
       } catch (IllegalArgumentException e) {
           Log.error(TAG_LOG, "Error getting file", e);
       } catch (IOException e) {
           Log.error(TAG_LOG, "Error getting file", e);
       } finally {
            // The table is closed before every return, so a caller that needs it afterwards must
            // open it again; close errors are ignored so any file already found is still returned.
            try {
                dataTable.close();
            } catch (IOException e1) {
            }
            if (results != null) {
                try {
                    // close the cursor
                    results.close();
                } catch (Exception e) {
                }
            }
       }
       return file;
    }

}
