/*
 * Reads and writes a label's cover, made of an item id and an optional rectangular boundary, in
 * the two cover columns of the controller's label table. A label row is found by its id, and only
 * the first match is used. The boundary is stored as one comma-separated string in the order
 * upper-left x, upper-left y, lower-right x, lower-right y. getBoundaryAsString writes that string
 * and getBoundaryFromString parses it back. Lookup and update failures are logged and swallowed,
 * so callers get null or no change rather than an exception.
 */
package com.gallavio.dal;

import android.support.annotation.Nullable;

import com.gallavio.client.controller.Controller;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;

import sapi.models.label.Boundary;
import sapi.models.label.Cover;
import sapi.models.label.Point;

public class CoverRepository implements ICoverRepository {

    private static ICoverRepository instance;

    private String TAG_LOG = CoverRepository.class.getSimpleName();

    private final Table table;

    /**
     * Takes the table from the controller once, so the controller's labels must be available
     * before the first getInstance call.
     */
    private CoverRepository() {
        table = Controller.getInstance().getLabels().getTable();
    }

    /**
     * Lazily creates a single shared instance; the second null check inside the lock stops two
     * threads that both saw null from creating two instances.
     */
    public static ICoverRepository getInstance() {
        if (instance == null) {
            synchronized (CoverRepository.class) {
                if (instance == null) {
                    instance = new CoverRepository();
                }
            }
        }
        return instance;
    }

    @Override
    public Cover getCover(long labelId) {
        Tuple t = getTuple(labelId);
        return getCoverFromTuple(t);
    }

    /**
     * Returns null when the tuple is null or its cover_id is undefined. A cover id with no
     * boundary string gives a cover with a null boundary.
     */
    protected Cover getCoverFromTuple(Tuple t) {
        Cover cover = null;
        if(t != null) {
            Long coverId = (Long)t.getFieldOrNullIfUndefined(t.getColIndexOrThrow("cover_id"));
            if(coverId != null) {
                cover = new Cover();
                cover.setCoverItemId(coverId);
                String boundaryAsString = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("cover_boundary"));
                cover.setBoundary(getBoundaryFromString(boundaryAsString));
            }
        }
        return cover;
    }

    @Nullable
    private Boundary getBoundaryFromString(String boundaryAsString) {
        Boundary b = null;
        if(boundaryAsString != null) {
            String[] coords = StringUtil.split(boundaryAsString, ",");
            b = new Boundary();
            b.setUpperleft(new Point(Double.parseDouble(coords[0]), Double.parseDouble(coords[1])));
            b.setLowerright(new Point(Double.parseDouble(coords[2]), Double.parseDouble(coords[3])));
        }
        return b;
    }

    /**
     * Returns null if no row matches or the query fails with an IOException; in both cases a
     * message is logged.
     */
    private Tuple getTuple(long labelId) {
        Tuple labelTuple = null;
        QueryResult qr = null;
        try {
            table.open();

            QueryFilter qf = table.createQueryFilter(labelId);
            qr = table.query(qf);
            if(qr.hasMoreElements()){
                labelTuple = qr.nextElement();
            }
            if(labelTuple == null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Unable to retrieve label from table");
                }
            }
        } catch (IOException e) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.error(TAG_LOG, "Unable to get label with labelid" + labelId, e);
            }
        } finally {
            // The query result is closed whether or not a row was found or an exception occurred.
            if(qr != null) {
                qr.close();
            }
        }
        return labelTuple;
    }

    @Override
    public void updateCover(long labelId, Cover cover) {
        Tuple labelTuple = null;
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter qf = table.createQueryFilter(labelId);
            qr = table.query(qf);
            if(qr.hasMoreElements()) {
                labelTuple = qr.nextElement();
            }
            if(labelTuple == null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Unable to retrieve label from table");
                }
                return;
            } else {
                labelTuple.setField(table.getColIndexOrThrow("cover_id"), cover.getCoverItemId());
                // A null boundary, or one that fails to convert, stores a null string, which
                // getCover later reads as a cover with no boundary.
                labelTuple.setField(table.getColIndexOrThrow("cover_boundary"), getBoundaryAsString(cover.getBoundary()));
                table.update(labelTuple);
            }
        } catch (Exception e) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.error(TAG_LOG, "Unable to update label cover locally", e);
            }
        } finally {
            if(qr != null) {
                qr.close();
            }
        }
    }

    @Override
    public Cover getCover(Tuple t) {
        return getCoverFromTuple(t);
    }

    @Nullable
    private String getBoundaryAsString(Boundary boundary) {
        String coverBoundary = null;
        if(boundary != null){
            try {
                coverBoundary = StringUtil.join(Arrays.asList(boundary.getUpperleft().getX().toString(),
                                                              boundary.getUpperleft().getY().toString(),
                                                              boundary.getLowerright().getX().toString(),
                                                              boundary.getLowerright().getY().toString()),
                        ",");
            } catch (Exception e) {
                Log.error(TAG_LOG, "unable to convert boundary to string " + boundary, e);
            }

        }
        return coverBoundary;
    }

}
