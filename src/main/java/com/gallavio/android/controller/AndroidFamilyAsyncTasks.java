/*
 * Runs family operations off the UI thread as AsyncTask subclasses that share one result path.
 * Each concrete task calls a FamilyHelper singleton operation in doInBackground. When that call
 * throws, the task records a user-facing error message built from its operation name: a
 * SapiException gets an exception-specific message, and any other exception gets a generic one.
 * After the background step, onPostExecute on the UI thread reports to the optional
 * FamilyOperationCallback, as a failure with the recorded message or as a success if none was
 * recorded. Save, Invite and RemoveInvites also store what the helper returns, while the others
 * make a single helper call.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.bus.Bus;

import java.util.Arrays;
import java.util.Vector;

/**
 * Async tasks for family operations that operate on a FamilyHelper.
 *
 */
public class AndroidFamilyAsyncTasks {

    /**
     * Call this listener after a family operation is performed to notify the results of a family operation.
     *
     */
    public interface FamilyOperationCallback {

        /**
         * Call this when the operation has completed successfully
         */
        void onFamilyOperationSuccess();

        /**
         * Call this when the operation has failed.
         */
        void onFamilyOperationFailure(String errorMessage);


    }

    /**
     * AsyncTasks to perform operations on a FamilyHelper.<br>
     * The asynctasks callback the FamilyOperationCallback after an operation is performed
     */
    public abstract static class FamilyAsyncTask<T> extends AsyncTask <T, Void, Void> {

        /**
         * Receives the outcome in onPostExecute; when null, the task runs without reporting
         * anything. It is package-visible so Invite can install its own callback after
         * construction.
         */
        FamilyOperationCallback callback;

        /**
         * Null means success. It is written at most once per run, by the retrieveErrorMessage call
         * in a catch block of doInBackground, and read in onPostExecute, which AsyncTask runs on
         * the UI thread after doInBackground has returned.
         */
        private String errorMessage = null;

        public FamilyAsyncTask(Context context, @Nullable FamilyOperationCallback callback) {
             this.callback = callback;
        }


        /**
         * Leaves the callback null, so the task reports nothing unless a subclass sets callback
         * afterwards, as Invite(Context) does.
         */
        public FamilyAsyncTask(Context context) {
            this(context, null);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Chooses the outcome solely by whether an error message was recorded, so a task whose
            // helper call returned normally reports success.
            if(callback != null) {
                if (errorMessage != null) {
                    callback.onFamilyOperationFailure(errorMessage);
                } else {
                    callback.onFamilyOperationSuccess();
                }
            }
        }


        protected void retrieveErrorMessage(SapiException e) {
            // Builds the message from the exception plus this task's operation name; for example,
            // a failing Save passes "savefamily".
            errorMessage = FamilyHelper.getInstance().getFamilyUserMessageErrorFromException(e, getFamilyOpName());
        }

        protected void retrieveErrorMessage() {
            // Used for exceptions other than SapiException; the message depends only on the
            // operation name.
            errorMessage = FamilyHelper.getInstance().getFamilyUserMessageGenericError(getFamilyOpName());
        }


        /**
         * Short key identifying the operation, passed to FamilyHelper whenever an error message is
         * built.
         */
        protected abstract String getFamilyOpName();
    }

    /**
     * Saves current family changes
     */
    public static class Save extends FamilyAsyncTask<Void> {

        public Save(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected String getFamilyOpName() {
            return "savefamily";
        }

        @Override
        protected Void doInBackground(Void... strings) {
            try {
                // The returned model is stored only if saveFamily succeeded. If storeFamilyModel
                // itself throws, that failure is reported the same way as a save failure.
                FamilyModel newModel = FamilyHelper.getInstance().saveFamily();
                FamilyHelper.getInstance().storeFamilyModel(newModel);
            } catch (SapiException e) {
                retrieveErrorMessage(e);
            } catch (Exception e) {
                retrieveErrorMessage();
            }
            return null;
        }
    }

    /**
     * Invites emails (as parameters) to family
     */
    public static class Invite extends FamilyAsyncTask<String> {

        /**
         * Emails of the current run, kept so the failure callback installed by Invite(Context) can
         * attach them to its message. Empty until doInBackground assigns the task's arguments.
         */
        private String[] addresses = {};
        public Invite(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected String getFamilyOpName() {
            return "invitefamily";
        }

        @Override
        protected Void doInBackground(String... emails) {
            FamilyHelper familyHelper = FamilyHelper.getInstance();
            // Assigned before the helper call so the addresses are available even when
            // inviteMembers throws.
            addresses = emails;
            // Copied into a Vector because the helper takes one; argument order and duplicates are
            // kept.
            Vector<String> invites = new Vector<>(Arrays.asList(emails));
            try {
                Vector<FamilyModel.Invite> newModel = familyHelper.inviteMembers(invites);
                // Stores the invite list the helper returns; a failure here is reported like a
                // failed invite.
                familyHelper.storeFamilyInvites(newModel);
            } catch (SapiException e) {
                retrieveErrorMessage(e);
            } catch (Exception e) {
                retrieveErrorMessage();
            }
            return null;
        }

        public Invite(Context context) {
            super(context);
            // Replaces the null callback set by super(context) with one that posts the outcome on
            // the Bus instead of calling a listener.
            this.callback = new FamilyOperationCallback() {
                @Override
                public void onFamilyOperationSuccess() {
                    // Success is announced as a FamilyInvitesMessage built with 0 and no error
                    // text.
                    FamilyInvitesMessage message = new FamilyInvitesMessage(0);
                    Bus.getInstance().sendMessage(message);
                }

                @Override
                public void onFamilyOperationFailure(String errorMessage) {
                    // Failure is announced with 1, the recorded error message and the emails
                    // passed to this run.
                    FamilyInvitesMessage message = new FamilyInvitesMessage(1, errorMessage);
                    message.setAddresses(addresses);
                    Bus.getInstance().sendMessage(message);
                }
            };
        }
    }

    /**
     * Removes invites of emails (as parameters) from family
     */
    public static class RemoveInvites extends FamilyAsyncTask<String> {

        public RemoveInvites(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected String getFamilyOpName() {
            return "removeinvite";
        }

        @Override
        protected Void doInBackground(String... emails) {
            FamilyHelper familyHelper = FamilyHelper.getInstance();
            // Same conversion as Invite; the list returned by removeInvites is stored, and either
            // step failing yields the error message.
            Vector<String> invites = new Vector<>(Arrays.asList(emails));
            try {
                Vector<FamilyModel.Invite> newModel = familyHelper.removeInvites(invites);
                familyHelper.storeFamilyInvites(newModel);
            } catch (SapiException e) {
                retrieveErrorMessage(e);
            } catch (Exception e) {
                retrieveErrorMessage();
            }
            return null;
        }
    }

    /**
     * Exits family
     */
    public static class Exit extends FamilyAsyncTask<Void> {

        public Exit(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected String getFamilyOpName() {
            return "exitfamily";
        }

        @Override
        protected Void doInBackground(Void... voids) {
            FamilyHelper familyHelper = FamilyHelper.getInstance();
            try {
                // A single helper call with no returned model to store.
                familyHelper.exitFamilyAndUpdate();
            } catch (SapiException e) {
                retrieveErrorMessage(e);
            } catch (Exception e) {
                retrieveErrorMessage();
            }
            return null;
        }
    }

    /**
     * Deletes family
     */
    public static class Delete extends FamilyAsyncTask<Void> {

        public Delete(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected String getFamilyOpName() {
            return "deletefamily";
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                FamilyHelper.getInstance().deleteFamilyAndUpdate();
            } catch (SapiException e) {
                retrieveErrorMessage(e);
            } catch (Exception e) {
                retrieveErrorMessage();
            }
            return null;
        }
    }

    /**
     * Removes a user from family
     */
    public static class RemoveFamilyUser extends FamilyAsyncTask<String> {

        public RemoveFamilyUser(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected String getFamilyOpName() {
            return "removeuser";
        }

        @Override
        protected Void doInBackground(String... userIds) {
            // Expects exactly one user id; only the first element is passed to the helper.
            assert userIds.length == 1;
            FamilyHelper familyHelper = FamilyHelper.getInstance();
            try {
                familyHelper.removeUserAndUpdate(userIds[0]);
            } catch (SapiException e) {
                retrieveErrorMessage(e);
            } catch (Exception e) {
                retrieveErrorMessage();
            }
            return null;
        }
    }

    /**
     * Refreshes family members and their enabled status. Unlike the other tasks it has no
     * SapiException branch, so every failure, SapiException included, gets the generic message for
     * "updatingfamily".
     */
    public static class UpdateFamilyMembers extends FamilyAsyncTask<String> {

        public UpdateFamilyMembers(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected String getFamilyOpName() {
            return "updatingfamily";
        }

        @Override
        protected Void doInBackground(String... tokens) {
            assert tokens.length == 1;
            FamilyHelper familyHelper = FamilyHelper.getInstance();
            try {
                familyHelper.updateFamilyMembersAndEnabledStatus();
            } catch (Exception e) {
                retrieveErrorMessage();
            }
            return null;
        }
    }
}
