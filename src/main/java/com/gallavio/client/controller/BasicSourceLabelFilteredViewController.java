/*
 * Ties a source-filtered view to one label for the controller's lifetime. onCreate subscribes to
 * label bus messages and to the shared labels table, and onDestroy removes both subscriptions.
 * Every table change is funnelled through a MetadataTableBasicUpdater whose callback refreshes the
 * toolbar title and options menu. Bus messages about this label either do the same refresh or, on
 * deletion, hide the view.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.ui.SourceFilteredView;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

import java.util.List;

public class BasicSourceLabelFilteredViewController extends SourceFilteredViewController {


	/**
	 * Kept as a field so onDestroy can unregister the same instance that was registered on the
	 * labels table.
	 */
	protected TableObserver labelTableObserver;
	/**
	 * Receives raw table notifications and invokes onLabelUpdated through its callback; it is null
	 * before onCreate and after onDestroy.
	 */
	protected MetadataTableBasicUpdater labelsUpdater;
	/**
	 * Identifies the label this view is filtered by; bus messages for any other label id are
	 * ignored.
	 */
	protected final long labelId;


	public BasicSourceLabelFilteredViewController(Controller c, SourceFilteredView sourceFilteredView, RefreshablePlugin plugin, long labelId) {
		super(c, sourceFilteredView, plugin);
		this.labelId = labelId;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();


		Bus.getInstance().unregisterMessageHandler(LabelsBusMessage.class, this);
		Controller.getInstance().getLabels().getTable().unregisterObserver(labelTableObserver);
		if (labelsUpdater != null) {
			labelsUpdater.onDestroy();
			// Nulling the updater turns notifyLabelsUpdated into a no-op, so table callbacks
			// arriving after destruction no longer reach the view.
			labelsUpdater = null;
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();

		Bus.getInstance().registerMessageHandler(LabelsBusMessage.class, this);

		registerLabelsObserver();
	}


	public void updateToolbarTitle() {

		updateTitle();
	}


	protected void onLabelUpdated() {
		updateToolbarTitle();
		sourceFilteredView.reloadOptionsMenu();
	}


	private void registerLabelsObserver() {
		// Observe label changes
		labelsUpdater = new MetadataTableBasicUpdater(() -> onLabelUpdated());
		// All six table events, including deletes, resets and bulk operations, are treated as the
		// same generic labels change.
		labelTableObserver = new TableObserver() {
			public void tupleInserted(Tuple tuple) { notifyLabelsUpdated(); }
			public void tupleUpdated(Tuple tuple) { notifyLabelsUpdated(); }
			public void tupleDeleted(Object key) { notifyLabelsUpdated(); }
			public void tableReset() { notifyLabelsUpdated(); }
			public void tableDropped() { notifyLabelsUpdated(); }
			public void operationsPerformed(List<Table.BulkOperation> bulkOperations) { notifyLabelsUpdated(); }
		};
		Controller.getInstance().getLabels().getTable().registerObserver(labelTableObserver);
	}


	/**
	 * Notify the labels have been updated
	 */
	private void notifyLabelsUpdated() {
		// Guards against notifications after onDestroy has released the updater.
		if (labelsUpdater != null) {
			labelsUpdater.metadataChanged();
		}
	}


	@Override
	public void receiveMessage(BusMessage message) {
		super.receiveMessage(message);

		if (message instanceof LabelsBusMessage) {

			LabelsBusMessage lbm = (LabelsBusMessage) message;

			if (lbm.getLabelId() != labelId) {
				return;
			}

			// Only UPDATED and DELETED are handled; any other action is ignored.
			switch (lbm.getAction()) {

				case UPDATED:
					onLabelUpdated();
					break;

				case DELETED:
					onLabelDeleted();
					break;
			}
		}
	}


	private void onLabelDeleted() {

		// A deleted label leaves nothing to filter by, so the whole screen is hidden instead of
		// refreshed.
		Controller.getInstance().getDisplayManager().hideScreen(sourceFilteredView);
	}

}
