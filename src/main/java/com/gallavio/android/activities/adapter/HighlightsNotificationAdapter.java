/*
 * Shows at most one highlight card in a RecyclerView section. The item count is 0 while
 * notificationType is null and 1 otherwise. requestUpdate checks the persisted dismissed flag. If
 * the card is not dismissed, it builds a trigger provider for the last native user alert type from
 * configuration, and that provider's callback sets that type. Every type change is posted to the
 * main looper together with notifyDataSetChanged. When the card is bound,
 * HighlightsNotificationController maps the current type to a localized title and text, an icon
 * and a click action. A swipe persists the dismissal and reruns requestUpdate, which removes the
 * card.
 */
package com.gallavio.android.activities.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationTrigger;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.DisplayManager;

import java.util.HashMap;
import java.util.Map;

public class HighlightsNotificationAdapter extends MultipleRVAdapterWrapper.ViewTypeMappedAdapter<HighlightsNotificationAdapter.NotificationViewHolder> {

    /**
     * The single view type returned for every position; it is registered in
     * PLUGIN_TO_VIEW_TYPE_MAP under NOTIFICATION_VIEW_TYPE_STRING.
     */
    public static final int NOTIFICATIONS_VIEW_TYPE = 71;

    private static final String NOTIFICATION_VIEW_TYPE_STRING = "notification_view";
    /**
     * Holds one entry, so getViewTypeMap exposes one key and getViewTypeCount returns 1.
     */
    private final Map<String, Integer> PLUGIN_TO_VIEW_TYPE_MAP = new HashMap<>();
    private Controller controller;
    private HighlightsNotificationController notificationController;
    /**
     * Type of the card now shown; null means no card. It is only assigned inside the task posted
     * to the main looper.
     */
    private NotificationTriggerFactory.Type notificationType;

    public HighlightsNotificationAdapter() {
        PLUGIN_TO_VIEW_TYPE_MAP.put(NOTIFICATION_VIEW_TYPE_STRING, NOTIFICATIONS_VIEW_TYPE);

        notificationController = new HighlightsNotificationController();
        controller = Controller.getInstance();
    }

    /**
     * The dismissal is saved before requestUpdate runs, so requestUpdate reads the flag as true
     * and posts null, which drops the item count to 0. The view holder argument is not read.
     */
    public void handleNotificationSwipe(NotificationViewHolder viewHolder) {
        controller.getConfiguration().setHighlightNotificationDismissed(true);
        controller.getConfiguration().save();
        requestUpdate();
    }
    
    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_highlights_notification,
                parent, false);

        return new NotificationViewHolder(v);
    }

    /**
     * Either clears the card or lets a provider decide whether to show it. The card appears only
     * when the provider's callback runs and posts lastType.
     */
    public void requestUpdate() {
        if (controller.getConfiguration().getHighlightNotificationDismissed()) {
            setNotificationTypeOnUiThread(null);
        } else {
            // Captured as final so the callback shows the same type the provider was built for,
            // even if configuration changes before the callback runs.
            final NotificationTriggerFactory.Type lastType = notificationController.getLastNotificationType();
            NotificationTrigger.NotificationTriggerCallback callback =
                    new NotificationTrigger.NotificationTriggerCallback(() -> {
                        setNotificationTypeOnUiThread(lastType);
                    }, false);

            Controller controller = Controller.getInstance();
            NotificationTrigger notificationProvider = NotificationTriggerFactory.getNotificationProviderForType(lastType,
                    controller, callback);


            // A disabled provider is never triggered. In that case the card's type is cleared
            // and the list is refreshed.
            if (notificationProvider.isEnabled()) {
                notificationProvider.trigger();
            } else {
                setNotificationTypeOnUiThread(null);
            }
        }
    }

    /**
     * RecyclerView must be notified on the main thread. The trigger callback and requestUpdate may
     * run elsewhere, so the type is set and the refresh made in one task posted to the main
     * looper.
     */
    private void setNotificationTypeOnUiThread(final NotificationTriggerFactory.Type type) {
        // A new Handler bound to the main looper. Posting defers the work to a later main-loop
        // turn even when the caller is already on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // The field change and the notify run in one task, so getItemCount never reports a
            // count that RecyclerView has not been told about.
            notificationType = type;
            notifyDataSetChanged();
        });
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        // Bind happens only while getItemCount is 1, so notificationType is non-null here. The
        // position is ignored because there is one item.
        NotificationInfos notificationInfos = notificationController.getNotificationInfos(notificationType);

        holder.notificationType = notificationInfos.getType();
        holder.imageView.setImageResource(notificationInfos.getIcon());
        holder.titleView.setText(notificationInfos.getTitle());
        holder.textView.setText(notificationInfos.getText());
        // The click listener runs the action held by the infos built for this bind, so a later
        // type change takes effect on the next bind.
        holder.itemView.setOnClickListener(v -> notificationInfos.getRunnable().run());
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        return new MultipleRVAdapterWrapper.ViewTypeMap(PLUGIN_TO_VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        return PLUGIN_TO_VIEW_TYPE_MAP.size();
    }

    @Override
    public final int getItemViewType(int position) {
        return NOTIFICATIONS_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        // Example: after a swipe, requestUpdate posts null, so the count becomes 0 and the card
        // disappears on refresh.
        return notificationType == null ? 0 : 1;
    }

    /**
     * Reads the last alert type from the shared Controller's configuration and builds the card
     * content for a given type.
     */
    public static class HighlightsNotificationController {
        private Controller controller;

        public HighlightsNotificationController() {
            controller = Controller.getInstance();
        }
        public NotificationTriggerFactory.Type getLastNotificationType() {
            return controller.getConfiguration().getLastNativeNotificationUserAlertType();
        }

        /**
         * Builds new infos on every call, resolving localized strings at that moment. Example:
         * FAMILY gives the family title and text keys, the invitation_family icon, and an action
         * that opens the home screen for FAMILY_ID. A type not listed in the switch yields null.
         */
        public NotificationInfos getNotificationInfos(NotificationTriggerFactory.Type notificationType) {
            NotificationInfos notificationInfos = null;

            // Switching on a null enum throws NullPointerException, so callers must pass a
            // non-null type.
            switch (notificationType) {
                case EXPAND_PHONE:
                    notificationInfos = NotificationInfos.fromLocalizationKeys(NotificationTriggerFactory.Type.EXPAND_PHONE,
                            "highlight_notification_free_space_title",
                            "highlight_notification_free_space",
                            R.drawable.invitation_free_up_storage, () -> {
                        DisplayManager dm = Controller.getInstance().getDisplayManager();
                        dm.showScreen(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);
                    });
                    break;
                case FAMILY:
                    notificationInfos = NotificationInfos.fromLocalizationKeys(NotificationTriggerFactory.Type.FAMILY,
                            "highlight_notification_family_title",
                            "highlight_notification_family",
                            R.drawable.invitation_family, () -> {
                            Controller.getInstance().getDisplayManager().showHomeScreen(RefreshablePluginManager.FAMILY_ID);
                    });
                    break;
                case MY_CONNECTION:
                    notificationInfos = NotificationInfos.fromLocalizationKeys(NotificationTriggerFactory.Type.MY_CONNECTION,
                            "highlight_notification_my_connections_title",
                            "highlight_notification_my_connections",
                            R.drawable.invitation_my_connections, () -> {
                        DisplayManager dm = Controller.getInstance().getDisplayManager();
                        dm.showScreen(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID);
                    });
                    break;
                case THIS_DEVICE:
                    notificationInfos = NotificationInfos.fromLocalizationKeys(NotificationTriggerFactory.Type.THIS_DEVICE,
                            "highlight_notification_this_device_title",
                            "highlight_notification_this_device",
                            R.drawable.invitation_secure_stuff, () -> {
                        DisplayManager dm = Controller.getInstance().getDisplayManager();
                        dm.showScreen(Controller.ScreenID.SECURE_STUFF_SCREEN_ID);
                    });
                    break;
                case ENABLE_FACE_CONSENT:
                    notificationInfos = NotificationInfos.fromLocalizationKeys(NotificationTriggerFactory.Type.ENABLE_FACE_CONSENT,
                            "highlight_notification_enable_face_title",
                            "highlight_notification_enable_face",
                            R.drawable.invitation_face_consent, () -> {
                        DisplayManager dm = Controller.getInstance().getDisplayManager();
                        // The search screen receives the gallery plugin id and a flag asking it to
                        // show the face recognition dialog.
                        Bundle args = new Bundle();
                        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.GALLERY_ID);
                        args.putBoolean("FACE_RECOGNITION_SHOW_DIALOG", true);
                        dm.showScreen(Controller.ScreenID.SEARCH_SCREEN_ID, args);
                    });
                    break;
            }
            return notificationInfos;
        }
    }

    /**
     * Looks up the icon, title and text views once at creation. notificationType stays null until
     * a bind sets it.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        protected ImageView imageView;
        protected TextView titleView;
        protected TextView textView;
        NotificationTriggerFactory.Type notificationType = null;

        public NotificationViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.highlight_icon);
            titleView = v.findViewById(R.id.highlight_title);
            textView = v.findViewById(R.id.highlight_text);
        }
    }

    /**
     * Content of one card: the icon resource, the localized title and text, the action run on
     * click, and the type it was built for.
     */
    public static class NotificationInfos {
        int icon;
        String text;
        String title;
        Runnable runnable;
        NotificationTriggerFactory.Type type;

        /**
         * titleKey and languageKey are resolved through the shared Localization when the object is
         * created, and the resulting strings are stored as the title and text.
         */
        public static NotificationInfos fromLocalizationKeys(NotificationTriggerFactory.Type type, String titleKey, String languageKey, int icon, Runnable runnable) {
            Localization localization = Controller.getInstance().getLocalization();
            String title = localization.getLanguage(titleKey);
            String text = localization.getLanguage(languageKey);
            return new NotificationInfos(type, title, text, icon, runnable);
        }

        public NotificationInfos(NotificationTriggerFactory.Type type, String title, String text, int icon, Runnable runnable) {
            this.type = type;
            this.title = title;
            this.text = text;
            this.icon = icon;
            this.runnable = runnable;
        }

        public NotificationTriggerFactory.Type getType() {
            return type;
        }

        public String getText() {
            return text;
        }

        public int getIcon() {
            return icon;
        }

        public Runnable getRunnable() {
            return runnable;
        }

        public String getTitle() {
            return title;
        }
    }
}
