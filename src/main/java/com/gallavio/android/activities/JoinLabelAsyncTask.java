/*
 * Joins a label on a background thread using a join token and stores the returned label through
 * the labels sync manager. It then reports the outcome to an optional observer on the UI thread.
 * One specific server error maps to LabelOwner, and every other failure maps to KO. The token and
 * observer must be set before execute; createNew does this and supplies the default label API
 * manager.
 */
package com.gallavio.android.activities;

import android.os.AsyncTask;
import android.support.annotation.UiThread;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.sapisync.sapi.JsonConstants;
import com.gallavio.sapisync.sapi.LabelSapiManager;

import javax.inject.Inject;

public class JoinLabelAsyncTask extends AsyncTask<Void, Void, JoinLabelAsyncTask.TaskResult> {

    /**
     * The factory uses the default LabelSapiManager; the injectable constructor lets another
     * ILabelSapiManager be supplied instead.
     */
    public static JoinLabelAsyncTask createNew(String joinToken, LabelJoinObserver joinObserver) {
        JoinLabelAsyncTask task = new JoinLabelAsyncTask(LabelSapiManager.createNew());
        task.setLabelJoinToken(joinToken);
        task.setLabelJoinObserver(joinObserver);

        return task;
    }

    private final ILabelSapiManager labelSapiManager;
    private String joinToken;

    private LabelJoinObserver labelJoinObserver;

    @Inject
    public JoinLabelAsyncTask(ILabelSapiManager labelSapiManager) {
        this.labelSapiManager = labelSapiManager;
    }

    public void setLabelJoinObserver(LabelJoinObserver labelJoinObserver) {
        this.labelJoinObserver = labelJoinObserver;
    }

    public void setLabelJoinToken(String joinToken) {
        this.joinToken = joinToken;
    }

    @Override
    protected TaskResult doInBackground(Void... params) {
        TaskResult result = null;
        try {
            // Runs on the worker thread; a token that was never set is passed as null.
            JSONObject labelJObject = labelSapiManager.joinLabel(joinToken);
            if (labelJObject!=null) {
                // OK carries the label returned by the sync manager. If storing it throws, the
                // generic catch reports KO even though the server accepted the join.
                result = new TaskResult(LabelJoinObserver.JoinResult.OK, handleLabelInsert(labelJObject));
            } else {
                result = new TaskResult(LabelJoinObserver.JoinResult.KO, null);
            }
        } catch (SapiException sapiEx) {
            // The LAB_1013 code maps to LabelOwner; any other API error code maps to KO.
            if (sapiEx.getCode().equals(JsonConstants.ErrorCode.LAB_1013)) {
                result = new TaskResult(LabelJoinObserver.JoinResult.LabelOwner, null);
            } else {
                result = new TaskResult(LabelJoinObserver.JoinResult.KO, null);
            }
        } catch (Exception e) {
            result = new TaskResult(LabelJoinObserver.JoinResult.KO, null);
        }
        return result;
    }

    private Label handleLabelInsert(JSONObject label) throws Exception{
        LabelsSyncManager labelsSyncManager = Controller.getInstance().getLabelsSyncManager();
        return labelsSyncManager.handleLabelAddOrUpdate(label);
    }


    @Override
    protected void onPostExecute(TaskResult taskResult) {
        // Every branch of doInBackground assigns a result, so taskResult is never null here;
        // without an observer the outcome is dropped.
        if (labelJoinObserver != null) {
            labelJoinObserver.onLabelJoinCompleted(taskResult.joinResult, taskResult.label);
        }
    }

    /**
     * The label is null for every join result except OK.
     */
    public class TaskResult {
        private final LabelJoinObserver.JoinResult joinResult;
        private final Label label;

        public TaskResult(LabelJoinObserver.JoinResult joinResult, Label label) {

            this.joinResult = joinResult;
            this.label = label;
        }
    }

    public interface LabelJoinObserver {
        enum JoinResult {OK, KO, LabelOwner}
        @UiThread
        void onLabelJoinCompleted(JoinResult result, Label label);
    }
}
