package com.gallavio.client.controller;

import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.AlbumCollectionScreen;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;

import java.util.List;

/**
 * Handle the events to be delivered to the album collection screen. Most events are simply
 * rerouted to the screen for view updating
 */
public class AlbumCollectionScreenController implements IAlbumCollectionScreenController {
    
    private Labels labels;
    private AlbumCollectionScreen screen;
    private LabelsObserver labelsObserver;

    /**
     * Labels are passed in; getDefaultInstance() supplies the controller's.
     */
    AlbumCollectionScreenController(Labels labels) {
        this.labels = labels;
    }

    public static AlbumCollectionScreenController getDefaultInstance() {
        Labels labels = Controller.getInstance().getLabels();
        return new AlbumCollectionScreenController(labels);
    }

    /**
     * Registers an observer on the labels table; destroy() must follow to unregister it, or the
     * table keeps notifying this screen.
     */
    public void init(AlbumCollectionScreen screen) {
        this.screen = screen;
        labelsObserver = new LabelsObserver();
        labels.getTable().registerObserver(labelsObserver);
    }
    
    public void destroy() {
        labels.getTable().unregisterObserver(labelsObserver);
    }

    private class LabelsObserver implements TableObserver {

        /**
         * Updates, bulk operations and deletes refresh the view (a deleted label closes its
         * screen); inserts, resets and drops are ignored.
         */
        public void tupleUpdated(Tuple oldTuple) {
            screen.updateView();            
        }

        public void operationsPerformed(List<Table.BulkOperation> operations) {
            screen.updateView();
        }

        public void tupleInserted(Tuple tuple) {
        }

        public void tupleDeleted(Object tupleId) {
            screen.updateView();
        }

        public void tableReset() {
        }

        public void tableDropped() {
        }
        
    }
}
