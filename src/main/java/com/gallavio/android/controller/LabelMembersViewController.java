/*
 * Drives a view that lists the members of one label and offers owner and collaboration actions on
 * it. The label and its owner are looked up by id on first use and cached in fields, so later
 * calls reuse the same objects. Member loading runs on an io thread through RxJava, and the
 * resulting MemberAdapter is handed to the view on the Android main thread. Leaving, un-sharing
 * and changing collaboration each build a new LabelActionsHandler from the label's source plugin
 * and the view's screen, and they log failures instead of rethrowing them.
 */
package com.gallavio.android.controller;

import com.gallavio.android.adapters.MemberAdapter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.entity.Member;
import com.gallavio.client.monitor.LabelsSharingReporter;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.LabelsAnalyticsReporterView;
import com.gallavio.dal.ILabelUsersRepository;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.functional.Supplier;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Controller for the label members view
 */
public class LabelMembersViewController {

    private static final String TAG_LOG = LabelMembersViewController.class.getSimpleName();

    private LabelMembersView view;
    private Long labelId;
    private Controller controller;
    private ILabelUsersRepository labelUsersRepository;

    /**
     * Filled in by getLabel and getLabelOwner, and null until a lookup returns a value.
     */
    private Label label;
    private Member labelOwner;

    /**
     * This is the only way to create the controller from outside the class, and it binds the
     * shared Controller and LabelUsersRepository instances.
     */
    public static LabelMembersViewController getNewInstance(LabelMembersView view, Long labelId) {
        return new LabelMembersViewController(view, labelId, Controller.getInstance(), LabelUsersRepository.getInstance());
    }

    private LabelMembersViewController(LabelMembersView view, Long labelId, Controller controller, ILabelUsersRepository labelUsersRepository) {
        this.view = view;
        this.labelId = labelId;
        this.controller = controller;
        this.labelUsersRepository = labelUsersRepository;
    }

    /**
     * get members of the label and set the list inside the UI
     */
    public void updateMembers() {
        //noinspection ResultOfMethodCallIgnored
        Observable.fromCallable(new Callable() {
            @Override
            public Object call() {
                // Runs on the io scheduler, and repository failures are already turned into an
                // empty list inside getMembers.
                return getMembers();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1() {
            @Override
            public void call(Object members) {
                // The raw Callable and Action1 pass Object, so the list returned by getMembers is
                // cast back here. If no earlier call cached the label, getLabel() loads it at this
                // point on the main thread.
                MemberAdapter memberAdapter = new MemberAdapter((List<Member>) members, getLabel().getGuid());
                view.setAdapter(memberAdapter);
            }
        }, new Action1() {
            @Override
            public void call(Object throwable) {
                Log.error(TAG_LOG, new Supplier<Object>() {
                    @Override
                    public Object get() {
                        return "error updating members";
                    }
                }, (Throwable) throwable);
            }
        });
    }

    /**
     * Compares the cached owner's user id with the configured profile's user id. Any exception,
     * such as an IOException from the owner lookup or a null owner, is logged and turned into
     * false.
     */
    public boolean isCurrentUserTheLabelOwner() {
        try {
            Member labelOwner = getLabelOwner();
            String userId = controller.getConfiguration().getProfileModel().getUserid();
            return labelOwner.getUserId().equals(userId);
        } catch (Exception e) {
            Log.error(TAG_LOG, new Supplier<Object>() {
                @Override
                public Object get() {
                    return "Error in isCurrentUserTheLabelOwner: return false";
                }
            }, e);
        }
        return false;
    }

    /**
     * check if collaboration flag is shown in UI
     * to do so we need to check if the feature is enabled in profiles configuration and
     * if the label has already been shared.
     * @return true if we are allowed to show the collaboration flag, false otherwise
     */
    public boolean canUserChangeCollaborationFlag() {
        boolean isCollaborativeLabelEnabledInConfiguration = CollaborativeLabelsManager.isCollaborativeLabelEnabled();
        boolean isFlagVisible;
        Label label = getLabel();
        /*
         * can Set the label in collaborative mode:
            I am label owner
            I have label which is shared to me (note: originally all the labels are not shared, so we will assume
            that the label was shared at least once)
         */
        if (label.getOrigin().equals(Labels.Origin.DEFAULT.toString())) {
            // A label with DEFAULT origin qualifies only once it has been shared at least once.
            isFlagVisible = isCollaborativeLabelEnabledInConfiguration && label.haveBeenShared();
        } else {
            // Any other origin qualifies only if it equals SHARED. Both branches also need the
            // configuration flag, so SHARED with the feature enabled gives true, while SHARED with
            // the feature disabled gives false.
            isFlagVisible = isCollaborativeLabelEnabledInConfiguration && label.getOrigin().equals(Labels.Origin.SHARED.toString());
        }
        return isFlagVisible;
    }

    /**
     * return true if the label is collaborative
     */
    public boolean isLabelCollaborative() {
        Label label = getLabel();
        return label.isCollaborative();
    }

    /**
     * ask the user confirmation about leaving the label
     * taskAfterLeaving runnable will be run when the leave opereation is completed
     */
    public void leaveLabel(Runnable taskAfterLeaving) {
        try {
            Label label = getLabel();
            LabelActionsHandler handler = getActionHandlerForLabel(label);
            // The handler owns the confirmation and runs the callback. Exceptions thrown while
            // resolving the label or handler, or during this call, are logged with the label id.
            handler.askConfirmationAndLeaveLabel(label, taskAfterLeaving);
        }catch (Exception ex){
            Log.error(TAG_LOG, new Supplier<Object>() {
                @Override
                public Object get() {
                    return "Error leaving label " + labelId;
                }
            }, ex);
        }
    }

    /**
     * un-share the label.
     * taskAfterRemovingShare runnable will be run when the un-share operation is completed
     */
    public void removeShareLabel(Runnable taskAfterRemovingShare) {
        try {
            Label label = getLabel();
            LabelActionsHandler handler = getActionHandlerForLabel(label);
            // The anonymous reporter forwards sharing analytics, passing this class's tag as the
            // source.
            handler.removeShareLabel(label, new LabelsAnalyticsReporterView() {
                @Override
                public void reportAnalytics(String tag, HashMap map) {
                    LabelsSharingReporter.reportAnalytics(tag, map, TAG_LOG);
                }
            }, taskAfterRemovingShare);
        }catch (Exception ex){
            Log.error(TAG_LOG, new Supplier<Object>() {
                @Override
                public Object get() {
                    return "Error un-sharing label " + labelId;
                }
            }, ex);
        }
    }

    public String getLabelType() {
        Label label = getLabel();
        return label.getLabelType();
    }

    public String getLabelName() {
        Label label = getLabel();
        return label.getShortName();
    }

    /**
     * change the collaborative state of the label
     */
    public void setCollaborative(boolean isChecked) {
        try {
            Label label = getLabel();
            LabelActionsHandler handler = getActionHandlerForLabel(label);
            // isChecked is passed as the new collaborative state, and errors are logged with the
            // label id.
            handler.setLabelCollaborative(label, isChecked);
        } catch (Exception ex){
            Log.error(TAG_LOG, new Supplier<Object>() {
                @Override
                public Object get() {
                    return "Error changing collaboration for label " + labelId;
                }
            }, ex);
        }
    }

    /**
     * Reads from the LabelUsersRepository singleton directly. On any exception it logs the error
     * and returns an empty list, so the UI shows no members instead of failing.
     */
    final List<? extends Member> getMembers() {
        List<Member> members;
        try {
            members = LabelUsersRepository.getInstance().getAllByLabelId(labelId);
        } catch (Exception ex) {
            Log.error(TAG_LOG, new Supplier<Object>() {
                @Override
                public Object get() {
                    return "unable to get members for label";
                }
            }, ex);
            members = new ArrayList<Member>();
        }
        return members;
    }

    private LabelActionsHandler getActionHandlerForLabel(Label label) {
        Labels labels = controller.getLabels();
        // Labels come from the injected controller, while the plugin manager comes from the global
        // Controller instance.
        SourcePlugin plugin = labels.getSourcePluginForLabel(Controller.getInstance().getRefreshablePluginManager(), label);
        return new LabelActionsHandler(controller, plugin, view.getScreen());
    }

    /**
     * Fetches the label by id once and caches it. If the lookup returns null, nothing is cached
     * and the next call tries again.
     */
    private Label getLabel() {
        if (label == null) {
            label = controller.getLabels().getLabel(labelId.longValue());
        }
        return label;
    }

    /**
     * Caches the owner the same way. An IOException from the repository propagates to the caller,
     * nothing is cached, and the next call retries.
     */
    private Member getLabelOwner() throws IOException {
        if (labelOwner == null) {
            labelOwner = labelUsersRepository.getLabelOwner(labelId);
        }
        return labelOwner;
    }

    /**
     * Implemented by the UI that hosts the list: it receives the built adapter and supplies the
     * Screen that each LabelActionsHandler is created with.
     */
    public interface LabelMembersView {
        void setAdapter(MemberAdapter adapter);

        Screen getScreen();
    }

}
