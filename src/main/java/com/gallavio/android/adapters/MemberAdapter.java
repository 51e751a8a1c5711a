package com.gallavio.android.adapters;

import android.graphics.drawable.Drawable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelMemberProfilePictureManager;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.entity.Member;
import com.gallavio.util.StringUtil;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

/**
 * Lists a label's members in a ListView. Each row shows a display name, or a placeholder when the
 * name is empty, a profile picture loaded asynchronously, and an owner badge. For the signed-in
 * user, the row also gets an action menu with an edit-profile entry. getView ignores convertView
 * and inflates a fresh row on every call, then bound fills it in. For that reason, each call also
 * starts new picture requests and builds a new menu. labelGuid is passed only to the picture
 * lookup for other members.
 */
public class MemberAdapter extends BaseAdapter {

    /**
     * Held by reference; positions index straight into this list.
     */
    private final List<? extends Member> members;
    private final String labelGuid;

    public MemberAdapter(List<? extends Member> members, String labelGuid) {
        this.members = members;
        this.labelGuid = labelGuid;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so every call inflates a row and subscribes to a new
        // picture stream.
        return bound(createNewView(parent), members.get(position));
    }

    private View bound(View v, Member member) {
        TextView mTextView;
        ImageView mImage;
        View mOwnerView;

        mTextView = v.findViewById(R.id.familymember_singlemember_name);
        mImage = v.findViewById(R.id.familymember_singlemember_image);
        mOwnerView = v.findViewById(R.id.familymember_singlemember_owner);

        // The member's toString() serves as the display name. Null or empty text falls back to the
        // shared placeholder.
        if(StringUtil.isNotNullNorEmpty(member.toString())) {
            mTextView.setText(member.toString());
        } else {
            mTextView.setText(Member.getNoUserNamePlaceholder());
        }

        // set profile picture
        if(isMe(member)) {
            // The user's own picture comes from ProfileHelper as a Maybe. An empty result becomes
            // the placeholder drawable, and an error sets the placeholder resource. Results are
            // observed on the main thread because they touch the ImageView.
            new ProfileHelper().getProfilePicture()
                .switchIfEmpty(
                    Maybe.just(
                        mImage.getContext().getResources().getDrawable(R.drawable.image_account_placeholder)
                    )
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mImage::setImageDrawable,
                        throwable -> mImage.setImageResource(R.drawable.image_account_placeholder));
        } else {
            // Other members' pictures come from the label-specific manager as a Flowable, looked
            // up by labelGuid and member. Every emitted drawable replaces the one shown, and an
            // empty stream yields the placeholder.
            LabelMemberProfilePictureManager.getNewInstance().getProfilePicture(labelGuid, member)
                .switchIfEmpty(
                    Flowable.just(
                        mImage.getContext().getResources().getDrawable(R.drawable.image_account_placeholder)
                    )
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mImage::setImageDrawable,
                        // A failed lookup keeps the picture already shown, cached or placeholder.
                        throwable -> { });
        }

        // GONE rather than INVISIBLE, so non-owners' rows do not keep space for the badge.
        if (member.isOwner()) {
            mOwnerView.setVisibility(View.VISIBLE);
        } else {
            mOwnerView.setVisibility(View.GONE);
        }
        ActionMenuView mMenuView = (ActionMenuView) v.findViewById(R.id.familymember_singlemember_menu);

        // Only the signed-in user's row gets a menu. Since rows are never reused, other rows' menu
        // views stay empty.
        setupUserMenu(mMenuView, member);

        return v;
    }

    private boolean isMe(Member member) {
        // Matches by comparing the member's user id with the configured profile's user id. A null
        // member user id would throw here.
        return member.getUserId().equals(Controller.getInstance().getConfiguration().getProfileModel().getUserid());
    }

    private void setupUserMenu(final ActionMenuView mMenuView, Member m) {
        if (isMe(m)) {

            MenuBuilder.Callback userMenuCallback = getUserMenuCallback();

            // bindMenu inflates menu_member_me into a new MenuBuilder with this callback and sets
            // its presenter on the row's menu view.
            AdapterUtils.bindMenu(mMenuView, mMenuView.getContext(),
                    userMenuCallback,
                    R.menu.menu_member_me);
        }
    }

    private MenuBuilder.Callback getUserMenuCallback() {
        return new MenuBuilder.Callback() {

            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item) {
                // Only the edit-profile item opens a screen and reports the event as consumed. Any
                // other id returns false.
                boolean callbackHasConsumedEvent = false;

                switch (item.getItemId()) {
                    case R.id.menuid_member_me_edit_profile:
                        Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID);
                        callbackHasConsumedEvent = true;
                        break;
                }

                return callbackHasConsumedEvent;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menuBuilder) {

            }
        };
    }

    private View createNewView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false because the ListView adds the row itself.
        View v = inflater.inflate(R.layout.singlefamilymember, parent, false);

        return v;
    }
}
