/*
 * Keeps a per-class record of which UI hints have already been shown, in a storage table named
 * after that class. Each public method opens the table, reads or writes the single row keyed by
 * the hint's enum name, and closes the table in a finally block, so the table is not left open
 * between calls. Any failure while working with the table is logged and rethrown as
 * BalloonStatusException, while failures on close are ignored. A hint with no stored row reads as
 * not displayed.
 */
package com.gallavio.client.configuration;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;

/**
 * Persistent storage of the balloon status for a given class.
 * Each hint is stored as a row keyed by the hint name, with a flag telling
 * whether it has been displayed.
 */
public class BalloonsStatus {
    /**
     * Column that holds the displayed flag; setDisplayed writes 1 for displayed and 0 otherwise.
     */
    private static final int VALUE_IDX =  1;
    
    private static final String TAG_LOG = BalloonsStatus.class.getSimpleName();
    /** Row columns types */
    private static final int[] COLS_TYPE = {0, 1};
    
    /** Key table */
    private Class klass;
    private Table store;
    
    
    public BalloonsStatus(Class klass) {
        this.klass = klass;
        // Dots in the fully qualified class name become underscores, so com.example.Foo gives the
        // table balloons_status_com_example_Foo and each class gets its own table.
        String tableName = StringUtil.replaceAll(klass.getName(), '.','_');
        tableName = "balloons_status_"+tableName;
        
        // The table is only created here; every method below opens it before use and closes it
        // afterwards.
        store = PlatformFactory.createTable(tableName, COLS_TYPE, 0);
    }    
    
    
    public enum Hint{
      FIRST_USAGE_BALLOON,
      NONE
    };
    
    /**
     * Persistent storage of balloons status
     * @param id
     * @param value
     */
    public void setDisplayed(Hint id, boolean value) throws BalloonStatusException{
     try {
    
          final long displayedFlag = 1L;
          store.open();
          // The row key is the enum constant's name, such as FIRST_USAGE_BALLOON. If a row already
          // exists it is updated in place, otherwise one is inserted, so a second call for the
          // same hint updates rather than inserts.
          if (store.contains(String.valueOf(id))) {
              QueryResult qr = null;
              try {
                  QueryFilter qf = store.createQueryFilter(String.valueOf(id));
                  qr = store.query(qf);
                  Tuple valueRow = null;
    
                  // Only the first matching row is changed, and nothing is written if the query
                  // returns no rows.
                  if (qr.hasMoreElements()) {
                      valueRow = qr.nextElement();
                      valueRow.setField(VALUE_IDX, value==false ? 0L : displayedFlag);
                  }
                  if (valueRow != null) {
                      store.update(valueRow);
                  }
              } finally {
                  // The query result is closed here, before the outer finally closes the store.
                  if (qr != null) {
                      qr.close();
                  }
              }

          } else { // create new if none existing
              Tuple newRow = store.createNewRow(String.valueOf(id));
              newRow.setField(VALUE_IDX, value==false ? 0L : displayedFlag);
              store.insert(newRow);
          }
          
      } catch (Exception e) {
          Log.error(TAG_LOG, "Cannot set balloons displayed status for " + klass.getName(), e);
          throw new BalloonStatusException("Cannot load balloons status");
      } finally {
          try {
              store.close();
          } catch (IOException ne) {
          }
      }
    }
    /**
     * Delete the stored status for the specified key
     * @param id
     */
    public void resetBallonStatus(Hint id) throws BalloonStatusException{
         try {
             store.open();
             // The delete runs only when a row exists, so resetting a hint that was never stored
             // does nothing.
             if (store.contains(String.valueOf(id))) {
                 store.delete(String.valueOf(id));
             }
         } catch (Exception e) {
             Log.error(TAG_LOG, "Cannot delete the balloons status for " + klass.getName(), e);
             throw new BalloonStatusException("Cannot delete balloons status");
         } finally {
             try {
                 store.close();
             } catch (IOException ne) {
             }
         }
    }
    /**
     * Returns true only when the stored value is exactly 1. A missing row, an undefined field or
     * any other number gives false.
     */
    public boolean getDisplayed(Hint id) throws BalloonStatusException {
        QueryResult qr = null;
        try {     
           store.open();
           QueryFilter qf = store.createQueryFilter(String.valueOf(id));
           qr = store.query(qf);
           
           if (qr.hasMoreElements()) {
               Tuple tuple = qr.nextElement();
               Long value = tuple.getLongFieldOrNullIfUndefined(VALUE_IDX); 
               if(null == value) {
                   return false; // never displayed
               } else {
                   if(value == 1) {
                       return true;
                   } else {
                       return false;
                   }
               }
           }
           
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get balloons displayed status for " + klass.getName(), e);
            throw new BalloonStatusException("Cannot load balloons status");
        } finally {
            // The result is closed before the store on every path, including the early returns
            // inside the try.
            if (qr != null) {
                qr.close();
            }
            try {
                store.close();
            } catch (IOException ignored) {
            }
        }
        return false; // no row stored for this hint
    }
    
    public class BalloonStatusException extends Exception {

        public BalloonStatusException(String msg) {
            super(msg);
        }
        
    }
}
