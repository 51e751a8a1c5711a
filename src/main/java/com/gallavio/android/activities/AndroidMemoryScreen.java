package com.gallavio.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A fun memory game. View the team memebers and if you are patient enough, you
 * can make 100% result ;)
 *
 */
public class AndroidMemoryScreen extends Activity {

    private static final String TAG_LOG   = AndroidMemoryScreen.class.getSimpleName();

    /**
     * Slots 0 to 8 of mCardFrontResources hold the named cards. Slot TEAM_MEMBERS holds the one
     * card that has no description.
     */
    private static final int TEAM_MEMBERS = 9;

    private static final int DIALOGID_WELCOME = 10;

    private static final int DIALOGID_WON     = 11;

    /**
     * Must equal 2 * (TEAM_MEMBERS + 1). createCouples deals ids in pairs, and each id indexes
     * mCardFrontResources. With 20 cards the ids run 0 to 9, which matches the 10 slots.
     */
    private static final int TOTAL_CARDS = 20;

    /**
     * Counts every second click, whether the two cards match or not. The score in the won dialog
     * is based on it.
     */
    private int attempts       = 0;

    private int[] mCardCouples = new int[TOTAL_CARDS];

    private ImageView[] mCardViews;

    /**
     * Holds the first card of the current pair, or null when the next click starts a new pair.
     */
    private ImageView mSelectedCard;

    private CardFront[] mCardFrontResources;

    private View      mLayInfoPanel;

    private ImageView mImgInfoPanel;

    private TextView  mTxtInfoPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actmemory);

        // Set the click listener for the View panel
        mLayInfoPanel = findViewById(R.id.memory_layinfopanel);
        mLayInfoPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideInfoPanel();
            }
        });

        // Cache the info panel views
        mImgInfoPanel = (ImageView)findViewById(R.id.memory_imginfopanel);
        mTxtInfoPanel = (TextView)findViewById(R.id.memory_txtinfopanel);

        // Assign the card images: the team members plus one extra card
        mCardFrontResources = new CardFront[TEAM_MEMBERS + 1];
        // These slots are team members because they get a description. Only team member cards open
        // the info panel when matched.
        mCardFrontResources[0] = new CardFront(R.drawable.memory_cardimg01, "Paolo Bianchi");
        mCardFrontResources[1] = new CardFront(R.drawable.memory_cardimg02, "Giulia Verdi");
        mCardFrontResources[2] = new CardFront(R.drawable.memory_cardimg03, "Luca Neri");
        mCardFrontResources[3] = new CardFront(R.drawable.memory_cardimg04, "Sara Gialli");
        mCardFrontResources[4] = new CardFront(R.drawable.memory_cardimg05, "Davide Rosa");
        mCardFrontResources[5] = new CardFront(R.drawable.memory_cardimg06, "Elena Grigi");
        mCardFrontResources[6] = new CardFront(R.drawable.memory_cardimg07, "Matteo Viola");
        mCardFrontResources[7] = new CardFront(R.drawable.memory_cardimg08, "Chiara Marroni");
        mCardFrontResources[8] = new CardFront(R.drawable.memory_cardimg09, "Stefano Azzurri");

        // Get last gridview card pictures from user gallery
        List<CardFront> userPictures = getUserPictures();
        // Need some extra, just add the default ones

        // The egg :)
        userPictures.add(new CardFront(R.drawable.memory_egg));

        // If there are none or just some, we need all of them
        userPictures.add(new CardFront(R.drawable.common_imgapplogo));
        userPictures.add(new CardFront(R.drawable.common_imgwarning));
        userPictures.add(new CardFront(R.drawable.common_imgcompleted));

        // The list always ends with the four defaults, so index 3 exists. With four or more user
        // pictures this is the fourth one. Otherwise it is a default: with 0 pictures the
        // completed icon, with 1 the warning, with 2 the app logo, with 3 the egg.
        mCardFrontResources[TEAM_MEMBERS] = userPictures.get(3);

        // Create and shuffle the card couples
        createCouples();

        // Bind the card views of the grid
        mCardViews = new ImageView[TOTAL_CARDS];
        assignMemoryCardView(0, R.id.memory_card01);
        assignMemoryCardView(1, R.id.memory_card02);
        assignMemoryCardView(2, R.id.memory_card03);
        assignMemoryCardView(3, R.id.memory_card04);
        assignMemoryCardView(4, R.id.memory_card05);
        assignMemoryCardView(5, R.id.memory_card06);
        assignMemoryCardView(6, R.id.memory_card07);
        assignMemoryCardView(7, R.id.memory_card08);
        assignMemoryCardView(8, R.id.memory_card09);
        assignMemoryCardView(9, R.id.memory_card10);
        assignMemoryCardView(10, R.id.memory_card11);
        assignMemoryCardView(11, R.id.memory_card12);
        assignMemoryCardView(12, R.id.memory_card13);
        assignMemoryCardView(13, R.id.memory_card14);
        assignMemoryCardView(14, R.id.memory_card15);
        assignMemoryCardView(15, R.id.memory_card16);
        assignMemoryCardView(16, R.id.memory_card17);
        assignMemoryCardView(17, R.id.memory_card18);
        assignMemoryCardView(18, R.id.memory_card19);
        assignMemoryCardView(19, R.id.memory_card20);

        // No cards clicked
        mSelectedCard = null;

        // Show welcome dialog
        if (savedInstanceState == null) {
            // The welcome dialog is shown only on a fresh start, not when the activity is
            // recreated with saved state.
            showDialog(DIALOGID_WELCOME);
            attempts = 0;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        String text;
        DialogInterface.OnClickListener listener;
        switch (id) {
            case DIALOGID_WELCOME:
                text = "Know the Team!";
                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing to do for welcome
                    }
                };
                break;
            case DIALOGID_WON:
                // Matching all 10 pairs takes at least 10 attempts, so the best score is 100%.
                // With 25 attempts the score is round(1000 / 25) = 40%.
                text = "Your score: " + Math.round(1000f / attempts) + "%";
                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AndroidMemoryScreen.this.finish();
                    }
                };
                break;
            default:
                return super.onCreateDialog(id);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so it closes only through OK. For the won dialog, OK
        // always finishes the activity.
        builder.setTitle("Easter Egg").setMessage(text)
                .setPositiveButton("OK", listener).setCancelable(false)
                .setIcon(R.drawable.memory_egg);
        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Assign the specified memory card image view to it's relative
     * image resource.
     */
    private void assignMemoryCardView(int index, int id) {
        ImageView memoryCardView;
        // The view's tag is the couple id. cardClick compares two cards by their tags.
        memoryCardView = (ImageView)findViewById(id);
        // Cache the view object
        mCardViews[index] = memoryCardView;

        // Set the card couple
        memoryCardView.setTag(mCardCouples[index]);

        // Set listener for the option
        memoryCardView.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               cardClick((ImageView)v);
           }
        });

        // A disabled card shows its front, and any other state shows the back. StateListDrawable
        // uses the first entry that matches, and the empty state set matches everything, so it
        // must be added last.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {-android.R.attr.state_enabled}, mCardFrontResources[mCardCouples[index]].getSmall());
        drawable.addState(new int[] {}, getResources().getDrawable(R.drawable.square_accent));

        // Set the state based drawable to the view
        memoryCardView.setImageDrawable(drawable);
    }

    /* Proccesses a card click */
    private void cardClick(final ImageView memoryCardView) {
        // A click already on its way when a bad guess blocked the clicks is dropped too
        if (!memoryCardView.isClickable()) {
            return;
        }
        // Disable the clicked image, showing its front
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the calling thread inside execute(), so the card is already
                // disabled and face up before the checks below. A disabled view takes no further
                // clicks, so the same card cannot be picked twice.
                memoryCardView.setEnabled(false);
            }
            protected Void doInBackground(Void... arg0) {
                return null;
            };
        }.execute();

        if (mSelectedCard == null) {
            // If no card is selected, select this one
            mSelectedCard = memoryCardView;
        } else {
            // Increment the attempt counts
            ++attempts;
            // One card is already selected
            if (mSelectedCard.getTag().equals(memoryCardView.getTag())) {
                // Good guess
                mSelectedCard = null;
                // Open and show up a full size card
                Integer cardId = (Integer)memoryCardView.getTag();
                // The tag is the couple id, which indexes mCardFrontResources.
                CardFront card = mCardFrontResources[cardId];
                // If it's a team member, then show the card information
                if (card.isTeamMember()) {
                    // For team members the finish check waits until the info panel is dismissed
                    // through hideInfoPanel.
                    magnifyCard(cardId);
                } else {
                    // No info to show here, check the end of the game then
                    checkFinish();
                }
            } else {
                // Bad guess: introduce a delay before flipping back the two hit cards.
                AsyncTask<Void, Void, Void> flip = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        // Disable other clicks
                        for (ImageView v : mCardViews) {
                            v.setClickable(false);
                        }
                    }
                    @Override
                    protected Void doInBackground(Void... arg0) {
                        try {
                            // Both mismatched cards stay face up for 750 ms, and clicks on every
                            // card are blocked during that time.
                            Thread.sleep(750);
                        } catch (InterruptedException e) {
                            // If interrupted, onPostExecute still restores clickability and
                            // still flips both cards back.
                            return null;
                        }
                        return null;
                    };
                    protected void onPostExecute(Void result) {
                        // Enable the clicks again
                        for (ImageView v : mCardViews) {
                            v.setClickable(true);
                        }
                        // Re-enable both views
                        mSelectedCard.setEnabled(true);
                        memoryCardView.setEnabled(true);
                        // The selection is cleared only after the flip, so it stays set for the
                        // whole delay.
                        mSelectedCard = null;
                    };
                };
                flip.execute();
            }
        }
    }

    /* Show up a full size version of the specified card id */
    private void magnifyCard(Integer cardId) {
        CardFront card    = mCardFrontResources[cardId];
        // The panel is shown only for cards that have a large drawable. Cards built from a
        // resource with a description always have one.
        if (card.getLarge() != null) {
            mImgInfoPanel.setImageDrawable(card.getLarge());
            
            if (StringUtil.isNotNullNorEmpty(card.getDescription())) {
                mTxtInfoPanel.setText(card.getDescription());
                showInfoPanel(true);
            } else {
                showInfoPanel(false);
            }
        }
    }

    /* Check if the game has finished */
    private void checkFinish() {
        // The game ends only when all 20 cards are disabled, that is, face up.
        for (ImageView view : mCardViews) {
            if (view.isEnabled()) {
                // Not finished yet
                return;
            }
        }
        showDialog(DIALOGID_WON);
    }

    private void createCouples() {
        List<Integer> list = new ArrayList<Integer>();
        Integer id = 0;
        // Adds each id twice: 0,0,1,1,...,9,9 for 20 cards.
        while (list.size() < TOTAL_CARDS) {
            list.add(id);
            list.add(id);
            ++id;
        }
        int index;
        for (int i = 0; i < TOTAL_CARDS; ++i) {
            // Picks a random remaining entry and removes it, so each id ends up in exactly two
            // slots. Example: with 20 entries left and a random value of 0.42, ceil(8.4) - 1 = 8.
            index = (int)Math.ceil((Math.random() * list.size())) - 1;
            mCardCouples[i] = list.get(index);
            list.remove(index);
        }
    }

    /* Shorcircuit the onBackPressed event for InfoPanel purpose */
    @Override
    public void onBackPressed() {
        // Back first closes an open info panel, which also runs the finish check, instead of
        // leaving the screen.
        if (mLayInfoPanel.getVisibility() == View.VISIBLE) {
            hideInfoPanel();
        } else {
            super.onBackPressed();
        }
    }

    /* Hide the information panel */
    public void hideInfoPanel() {
        // Closing the panel is how a team member match reaches checkFinish.
        mLayInfoPanel.setVisibility(View.GONE);
        // Check if the game has reached to an end
        checkFinish();
    }

    /* 
     * Show the information panel. If showDescription is not set,
     * just show up the card image
     */
    public void showInfoPanel(boolean showDescription) {
        mLayInfoPanel.setVisibility(View.VISIBLE);
        if (showDescription) {
            // Show the description up
            mTxtInfoPanel.setVisibility(View.VISIBLE);
        } else {
            mTxtInfoPanel.setVisibility(View.GONE);
        }
    }

    private List<CardFront> getUserPictures() {
        List<CardFront> cardFronts = new ArrayList<CardFront>();

        RefreshablePlugin refreshablePlugin = AppInitializer.i(getApplicationContext()).getController().getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
        Table table = refreshablePlugin.getMetadataTable();

        QueryResult result = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            filter.setValueFilter(table.getColIndexOrThrow("deleted"), true, 0, 0L);
            result = table.query(filter, table.getColIndexOrThrow("creation_date"), false);

            // At most five user pictures are taken. Rows with an empty or unreadable thumbnail are
            // skipped and do not count toward the five.
            while (cardFronts.size() < 5 && result.hasMoreElements()) {
                Tuple tuple = result.nextElement();
                String pictureThumbnailPath = tuple.getStringField(table.getColIndexOrThrow("thumbnail_path"));
                String previewThumbnailPath = tuple.getStringField(table.getColIndexOrThrow("preview_path"));
                if (StringUtil.isNotNullNorEmpty(pictureThumbnailPath)) {
                    CardFront cardFront = new CardFront(pictureThumbnailPath, previewThumbnailPath);
                    if (cardFront.getSmall() != null) {
                        cardFronts.add(cardFront);
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure keeps the pictures gathered so far, possibly none. The caller appends
            // the defaults in every case.
            Log.error(TAG_LOG, "Unable to pick user pictures", t);
        } finally {
            if (table != null) {
                try {
                    // Errors on close are ignored, so the result is still closed and the list is
                    // still returned.
                    table.close();
                } catch (Throwable t) {
                }
            }
            if (result != null) {
                result.close();
            }
        }
        return cardFronts;
    }

    /**
     * Helper class to handle card front behaviour. 
     * If a description is specified, then it's a team memeber
     */
    public class CardFront {
        /**
         * A non-null description marks a team member. Only team member cards get a large drawable
         * from the resource constructor.
         */
        private String   description = null;
        private Drawable small       = null;
        private Drawable large       = null;

        public CardFront(int resourceId, String description) {
            this.description = description;
            this.small = getResources().getDrawable(resourceId);
            if (isTeamMember()) {
                // Drawables loaded from the same resource share state. Mutating the small one
                // stops it from sharing state with the large copy used in the info panel.
                this.small.mutate();
                this.large = getResources().getDrawable(resourceId);
            }
        }

        /**
         * Creates a card for an user image
         *
         * @param smallPath the local path of the small cropped thumbnail
         */
        public CardFront(String smallPath, String largePath) {
            // User picture cards never count as team members.
            this.description = null;
            try {
                InputStream stream = getContentResolver().openInputStream(Uri.parse(smallPath));
                try {
                    this.small = Drawable.createFromStream(stream, smallPath);
                } finally {
                    stream.close();
                }
            } catch (Exception e) {
                // When loading fails, small stays null.
                Log.error(TAG_LOG, "Issue loading user thumbnails");
            }

            if (StringUtil.isNotNullNorEmpty(largePath)) {
                // Use the same small thumbnail as the large one
                if (this.small != null) {
                    this.small.mutate();
                }
                // Large is the same object as small. The preview path is only checked for
                // emptiness and is never loaded.
                this.large = this.small;
            }
        }

        public CardFront(int resourceId) {
            // With a null description the card is not a team member and gets no large drawable.
            this(resourceId, null);
        }

        public Drawable getSmall() {
            return small;
        }
        public Drawable getLarge() {
            return large;
        }
        public boolean isTeamMember() {
            return description != null;
        }
        public String getDescription() {
            return description;
        }
    }
}
