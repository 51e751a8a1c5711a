/*
 * Turns a list of family items, which are members and pending invites, into list rows with one of
 * two layouts, each with its own action menu. getView reuses a recycled row or inflates one by
 * item type, then boundView fills in text, picture or status and rebuilds the row's menu. Whether
 * the device user owns the family is worked out once in the constructor, and it decides which menu
 * entries appear. Picking an entry checks the network, then starts a background task (or first a
 * confirmation dialog), and the task's result comes back to a small callback class that shows a
 * toast.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.android.ContactUtil;
import com.gallavio.android.adapters.AdapterUtils;
import com.gallavio.android.controller.AndroidFamilyAsyncTasks;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FamilyItemsListAdapter extends BaseAdapter {
    /**
     * These values must equal what getFamilyItemType returns, since they double as view type
     * indices and must stay within 0 up to getViewTypeCount() minus one.
     */
    public final static int MEMBER_TYPE_USER   = 0;
    public final static int MEMBER_TYPE_INVITE = 1;
    /**
     * Held by reference and read on every getCount and getItem call, so the adapter always
     * reflects the vector's current contents.
     */
    private Vector<FamilyModel.FamilyItem> familyItems;
    /**
     * Set once at construction, so ownership changes made later are not seen until a new adapter
     * is built.
     */
    private boolean isOwner;
    /**
     * Passed to the remove-member confirmation dialog as its owning screen.
     */
    private Screen containerScreen;

    public FamilyItemsListAdapter(Vector<FamilyModel.FamilyItem> familyItems, Screen containerScreen) {
        this.familyItems = familyItems;
        this.containerScreen = containerScreen;

        isOwner = false;
        // Every item is scanned, and one owner member who is also the current user is enough; for
        // example, an invite plus an owner member who is me gives true, while an owner who is
        // someone else gives false.
        for (FamilyModel.FamilyItem item : familyItems) {
            if (item.getFamilyItemType() == MEMBER_TYPE_USER) {
                // The cast relies on every item of type 0 being a FamilyMember.
                FamilyModel.FamilyMember user = (FamilyModel.FamilyMember) item;
                if (user.isOwner() && FamilyHelper.isMe(user)) {
                    isOwner = true;
                }
            }
        }
    }


    @Override
    public int getCount() {
        return familyItems.size();
    }

    @Override
    public FamilyModel.FamilyItem getItem(int position) {
        return familyItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Because the view type count and item view type are overridden, the ListView hands back
        // only a convertView inflated for the same type, so binding never meets the wrong layout.
        return boundView(convertView == null ? createNewItemView(getItemViewType(position), parent) : convertView, getItem(position));
    }

    private View boundView(View v, FamilyModel.FamilyItem item) {
        // The menu view is looked up before the switch by one id, which both row layouts share.
        ActionMenuView mMenuView = v.findViewById(R.id.familymember_singlemember_menu);
        switch (item.getFamilyItemType()) {
            case MEMBER_TYPE_INVITE:
                FamilyModel.Invite invite = (FamilyModel.Invite)(item);
                boundInviteView(v, invite);
                setupInviteMenu(mMenuView, invite);
                break;
            // Any type other than the invite type is bound as a member.
            default:
                FamilyModel.FamilyMember member = (FamilyModel.FamilyMember)item;
                boundMemberView(v, member);
                setupUserMenu(mMenuView, member);
        }

        return v;
    }

    private void boundMemberView(View v, FamilyModel.FamilyMember member) {
        TextView mTextView = v.findViewById(R.id.familymember_singlemember_name);
        ImageView mImage = v.findViewById(R.id.familymember_singlemember_image);
        View mOwnerView = v.findViewById(R.id.familymember_singlemember_owner);


        mTextView.setText(member.getVisibleName());


        FamilyHelper.getInstance();
        // The picture path comes from the user id; createFromPath returns null when nothing can be
        // decoded there, and the placeholder image is shown instead.
        String path = FamilyHelper.getFamilyMemberProfilePicturePath(member.getUserId());
        Drawable d = BitmapDrawable.createFromPath(path);
        if (d != null) {
            mImage.setImageDrawable(d);
        } else {
            mImage.setImageDrawable(mImage.getContext().getResources().getDrawable(R.drawable.image_account_placeholder));
        }

        // Both branches set visibility because rows are recycled, and an owner badge left over
        // from an earlier row would otherwise stay on.
        if (member.isOwner()) {
            mOwnerView.setVisibility(View.VISIBLE);
        } else {
            mOwnerView.setVisibility(View.GONE);
        }
    }

    private void boundInviteView(View v, FamilyModel.Invite invite) {

        TextView cardName = v.findViewById(R.id.invitefamilymember_cardview_name);
        TextView cardStatus = v.findViewById(R.id.invitefamilymember_cardview_status);

        // The email serves both as the contact lookup key and as the fallback name when no contact
        // matches.
        cardName.setText(ContactUtil.getDisplayNameFromEmail(v.getContext(), invite.getEmail(), invite.getEmail()));
        cardStatus.setText(invite.getStatusDescription());
    }


    /**
     * The default branch matches boundView, so a type that is not an invite gets the member
     * layout.
     */
    private View createNewItemView(int itemViewType, ViewGroup parent) {
        View view;
        switch (itemViewType) {
            case MEMBER_TYPE_INVITE:
                view = createInviteView(parent);
                break;
            default :
                view = createUserView(parent);
        }
        return view;
    }

    private View createUserView(ViewGroup parent) {
        // attachToRoot is false because the ListView adds the returned row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.singlefamilymember, parent, false);
        return v;
    }

    private View createInviteView(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.singleinvitefamilymember, parent, false);
        return v;
    }


    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type is returned as is, so it must be 0 or 1 to fit the two view types.
        return getItem(position).getFamilyItemType();
    }

    private void setupInviteMenu(ActionMenuView mMenuView, FamilyModel.Invite invite) {
        // Only the family owner gets actions on invite rows.
        if (isOwner) {
            List<Integer> menuIdList = new ArrayList<>();

            Context context = mMenuView.getContext();
            MenuBuilder.Callback userMenuCallback = getInviteMenuCallback(invite, context);

            AdapterUtils.bindMenu(mMenuView, context, userMenuCallback, R.menu.menu_familyitem_invite);
        }
    }

    private void setupUserMenu(ActionMenuView mMenuView, FamilyModel.FamilyMember member) {
        // Menus add up by case: an owner viewing another member gets the member menu, anyone
        // viewing their own row gets the "me" menu, and a non-owner viewing someone else gets
        // none.
        List<Integer> menuIdList = new ArrayList<>();
        boolean isMe = FamilyHelper.isMe(member);
        if (isOwner && !isMe) {
            menuIdList.add(R.menu.menu_familyitem_member);
        }

        if (isMe) {
            menuIdList.add(R.menu.menu_member_me);
        }

        if (!menuIdList.isEmpty()) {
            Context context = mMenuView.getContext();
            MenuBuilder.Callback userMenuCallback = getUserMenuCallback(member, context);
            AdapterUtils.bindMenu(mMenuView, context, userMenuCallback, menuIdList.toArray(new Integer[]{}));
        } else {
            // A recycled row may still carry an earlier row's items, so an empty selection clears
            // the menu.
            mMenuView.getMenu().clear();
        }
    }


    /**
     * The invite and context are captured by the anonymous callback and used when an item is
     * picked.
     */
    private MenuBuilder.Callback getInviteMenuCallback(FamilyModel.Invite invite, Context context) {
        return new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder,
                                              MenuItem menuItem) {

                // Returning true marks the selection as handled; false leaves unknown ids to other
                // handling.
                switch (menuItem.getItemId()) {
                    case R.id.menuid_familyinvite_resend:
                        fireInviteTask(invite.getEmail());
                        return true;
                    case R.id.menuid_familyinvite_remove:
                        fireRemoveInviteTask(invite.getEmail());
                        return true;
                    default:
                        return false;
                }
            }

            public void onMenuModeChange(MenuBuilder menu) {
            }

            // The check runs before any task starts, and a short toast tells the user why nothing
            // happened when offline.
            private boolean isNetworkConnectedShowToast() {
                boolean result = isNetworkConnected();
                if(!result) {
                    Toast.makeText(context, R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
                }
                return result;
            }


            private void fireInviteTask(String emailAddress) {
                if (isNetworkConnectedShowToast()) {
                    // A new task is built for each selection because an AsyncTask instance can be
                    // executed only once.
                    AndroidFamilyAsyncTasks.Invite inviteTask = new AndroidFamilyAsyncTasks.Invite(context, new InviteCallBack(context));
                    inviteTask.execute(emailAddress);
                }
            }


            private void fireRemoveInviteTask(String emailAddress) {
                if (isNetworkConnectedShowToast()) {
                    AndroidFamilyAsyncTasks.RemoveInvites removeInvitesTask = new AndroidFamilyAsyncTasks.RemoveInvites(context, new RemoveInviteCallback(context));
                    removeInvitesTask.execute(emailAddress);
                }
            }

        };
    }

    @NonNull
    private MenuBuilder.Callback getUserMenuCallback(FamilyModel.FamilyMember member, Context context) {
        return new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {

                switch (menuItem.getItemId()) {
                    case R.id.menuid_member_me_edit_profile:
                        // Edit profile opens a local screen and needs no network check.
                        Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID);
                        return true;
                    case R.id.menuid_familymember_remove:
                        showDeleteUserConfirmationDialog(member);
                        return true;
                    default:
                        return false;
                }
            }

            public void onMenuModeChange(MenuBuilder menu) {
            }

            private boolean isNetworkConnectedShowToast() {
                boolean result = isNetworkConnected();
                if(!result) {
                    Toast.makeText(context, R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
                }
                return result;
            }


            // Connectivity is checked before the dialog is shown, not again when the user
            // confirms.
            private void showDeleteUserConfirmationDialog(final FamilyModel.FamilyMember user) {
                if (isNetworkConnectedShowToast()) {
                    final Controller controller = Controller.getInstance();
                    Localization localization = controller.getLocalization();
                    String message = localization.getLanguage("family_remove_user_dialog_message");
                    // The localized message holds a ${USER} placeholder, which is replaced with
                    // the member's visible name.
                    message = StringUtil.replaceAll(message, "${USER}", user.getVisibleName());
                    String removeString = localization.getLanguage("family_remove_user_dialog_message_remove_button_text");
                    String cancelString = localization.getLanguage("family_remove_user_dialog_message_cancel_button_text");

                    // The first runnable runs for the remove button and starts deletion; the
                    // second, for cancel, does nothing.
                    controller.getDisplayManager().askGeneralTwoAnswersQuestion(containerScreen,
                            message, new Runnable() {
                                @Override
                                public void run() {
                                    // The user id is read only at confirmation time, from the
                                    // member captured when the dialog opened.
                                    final String userId = user.getUserId();
                                    fireDeleteUserCall(userId);
                                }
                            }, removeString, new Runnable() {
                                @Override
                                public void run() {
                                }
                            }, cancelString, 0);
                }
            }

            // The task starts without a second network check, relying on the one done before the
            // dialog.
            private void fireDeleteUserCall(String userId) {
                AndroidFamilyAsyncTasks.RemoveFamilyUser removeFamilyUserTask =
                        new AndroidFamilyAsyncTasks.RemoveFamilyUser(context, new RemoveUserCallback(context));

                removeFamilyUserTask.execute(userId);
            }
        };
    }

    /**
     * A fresh NetworkStatus is made for each query, so the answer reflects connectivity at that
     * moment.
     */
    private boolean isNetworkConnected() {
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        return networkStatus.isConnected();
    }

    /**
     * Each callback keeps the context it was given to show toasts; failures show the server's
     * message for longer, and successes show a fixed short string.
     */
    private class RemoveUserCallback implements AndroidFamilyAsyncTasks.FamilyOperationCallback {
        final Context context;

        public RemoveUserCallback(Context context) {
            this.context = context;
        }

        public void onFamilyOperationFailure(String errorMessage) {
            // Show the error message
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }

        public void onFamilyOperationSuccess() {
            // Show a success message
            Toast.makeText(context, R.string.family_remove_user_successful, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports the outcome of removing an invite.
     */
    private class RemoveInviteCallback implements AndroidFamilyAsyncTasks.FamilyOperationCallback {
        final Context context;

        public RemoveInviteCallback(Context context) {
            this.context = context;
        }

        public void onFamilyOperationSuccess() {
            Toast.makeText(context, context.getResources().getString(R.string.family_remove_invitation_successful), Toast.LENGTH_SHORT).show();
        }

        public void onFamilyOperationFailure(String errorMessage) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports the outcome of resending an invite, which uses the same invite task as a new
     * invitation.
     */
    private class InviteCallBack implements AndroidFamilyAsyncTasks.FamilyOperationCallback {
        final Context context;

        public InviteCallBack(Context context) {
            this.context = context;
        }

        public void onFamilyOperationSuccess() {
            Toast.makeText(context, context.getResources().getString(R.string.family_resend_invitation_successful), Toast.LENGTH_SHORT).show();
        }

        public void onFamilyOperationFailure(String errorMessage) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}
