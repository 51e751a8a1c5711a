/*
 * Drives the prompt for joining a shared label. The prompt shows a localized question containing
 * the label name. Accepting runs the join task, hides the widget and clears the three join global
 * properties; refusing only hides and clears. The task reports back through onLabelJoinCompleted,
 * which opens a collection screen for "gallery" or "docs" label types or shows a toast. The
 * comma-separated sourceTypes value decides the label type on both paths.
 */
package com.gallavio.android.controller;

import android.os.Bundle;
import android.view.View;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.JoinLabelAsyncTask;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ToastUtils;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Arrays;

public class AndroidLabelJoinerController extends AndroidJoinerController implements JoinLabelAsyncTask.LabelJoinObserver {

    private final String TAG_LOG = AndroidLabelJoinerController.class.getSimpleName();
    private String labelName;
    private String sourceTypes;
    /**
     * Created once in the constructor with this controller as its observer, so every accept reuses
     * the same task and the token given at construction.
     */
    private final JoinLabelAsyncTask joinTask ;

    public AndroidLabelJoinerController(View familyJoinerView, String joinToken) {
        super(familyJoinerView);
        this.joinTask = JoinLabelAsyncTask.createNew(joinToken, this);
        // The question is built now and again in setLabelName, which puts the name into the text
        // once it is known.
        setTexts();
    }

    public static AndroidLabelJoinerController from(View view, String joinToken) {
        return new AndroidLabelJoinerController(view, joinToken);
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
        setTexts();
    }

    /**
     * Not reflected in the texts; it is read only after the join finishes, to choose the screen or
     * toast key.
     */
    public void setSourceTypes(String sourceTypes) {
        this.sourceTypes = sourceTypes;
    }

    @Override
    protected Runnable getRefuseTask() {
        // Clearing the token, name and source types drops the pending join from the global
        // properties.
        return () -> {
            setVisible(false);
            removeGlobalProperties();
        };
    }

    private void removeGlobalProperties() {
        Controller.getInstance().getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_TOKEN);
        Controller.getInstance().getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_NAME);
        Controller.getInstance().getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES);
    }

    @Override
    protected Runnable getAcceptTask(final String joinToken) {
        return () -> {
            // The join uses the token captured at construction; the joinToken argument is not read
            // by this lambda.
            joinTask.execute();
            setVisible(false);
            removeGlobalProperties();
        };
    }

    private void setTexts() {
        String question = (Controller.getInstance().getLocalization().getLanguage("label_join_question"));
        // The localized question must contain the literal ${LABEL_NAME} placeholder for the name
        // to appear.
        question = StringUtil.replaceAll(question, "${LABEL_NAME}", labelName);
        setText(question);
        setPositiveText(Controller.getInstance().getLocalization().getLanguage("label_accept_join"));
        setNegativeText(Controller.getInstance().getLocalization().getLanguage("label_decline_join"));
    }

    @Override
    public void onLabelJoinCompleted(JoinLabelAsyncTask.LabelJoinObserver.JoinResult result, Label label) {
        // OK with a null label goes to showJoinFailedMessage, which then shows the generic
        // "label_join_failed_message" toast since the result is not LabelOwner.
        if (result.equals(JoinResult.OK) && label != null) {
            showLabelCollectionScreen(label);
        } else {
            showJoinFailedMessage(result);
        }
    }

    private void showJoinFailedMessage(JoinLabelAsyncTask.LabelJoinObserver.JoinResult joinResult) {
        if (joinResult.equals(JoinResult.LabelOwner)) {
            String key;
            // With no source types the plain key is used. Otherwise the label type is appended,
            // for example "join_own_label_toast__docs" when the type is "docs".
            if (StringUtil.isNullOrEmpty(sourceTypes)) {
                key = "join_own_label_toast";
            } else {
                String labelType = Labels.getLabelTypeFromMediaTypes(Arrays.asList(StringUtil.split(sourceTypes, ",")));
                key = "join_own_label_toast__" + labelType;
            }
            ToastUtils.showToastMessageForLocalizationKey(key);
        } else {
            ToastUtils.showToastMessageForLocalizationKey("label_join_failed_message");
        }
    }

    private void showLabelCollectionScreen(Label label) {
        // Any exception while resolving the type or opening the screen is only logged; the user
        // sees no toast on this path.
        try {
            String labelType = Labels.getLabelTypeFromMediaTypes(Arrays.asList(StringUtil.split(sourceTypes, ",")));
            // Only "gallery" and "docs" open a screen. The gallery screen also gets the item count
            // and cover id, and other types are logged and nothing is shown.
            switch(labelType) {
                case "gallery": {
                    Bundle extrasMap = new Bundle();
                    extrasMap.putString("EXTRA_LABEL_NAME", label.getName());
                    extrasMap.putString("EXTRA_LABEL_ID", label.getGuid());
                    extrasMap.putInt("EXTRA_ALBUM_ITEMS_COUNT", label.getItemsCount());
                    extrasMap.putLong("EXTRA_ALBUM_COVER_ID", label.getCoverId());
                    extrasMap.putString("EXTRA_LABEL_ORIGIN", Labels.Origin.SHARED.toString());
                    getDisplayManager().showScreen(Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID, extrasMap);
                    break;
                }
                case "docs": {
                    Bundle extrasMap = new Bundle();
                    extrasMap.putString("EXTRA_LABEL_ORIGIN", Labels.Origin.SHARED.toString());
                    extrasMap.putString("EXTRA_LABEL_ID", label.getGuid());
                    extrasMap.putString("EXTRA_LABEL_NAME", label.getName());
                    getDisplayManager().showScreen(Controller.ScreenID.SET_COLLECTION_SCREEN_ID, extrasMap);
                    break;
                }
                default:
                    Log.error(TAG_LOG, "Unsupported sourceTypes: " + sourceTypes);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to handle label join action", ex);
        }
    }

    /**
     * Casts the controller's display manager to the Android one to reach the Bundle-taking
     * showScreen; a failing cast is caught by the try in showLabelCollectionScreen.
     */
    private static AndroidDisplayManager getDisplayManager() {
        return (AndroidDisplayManager)Controller.getInstance().getDisplayManager();
    }
}
