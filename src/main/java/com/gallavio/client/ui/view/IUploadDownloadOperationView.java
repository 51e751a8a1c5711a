/*
 * Declares the callbacks a controller uses to show an operation's info, thumbnail and progress, or
 * to hide it.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.controller.OperationsController;

public interface IUploadDownloadOperationView {
	void updateView(OperationsController.OperationViewInfo operationViewInfo);

	 void hideView();

	void updateThumbnailView(ThumbnailView tv);

	void setOperationProgressBar(int progress);
}
