/*
 * Runs the share screen that sends selected items to recipients through an external service, under
 * a SendItemScreenController. onCreate registers this activity as the controller's screen and
 * calls initScreen. The public add*, update* and getter methods form the SendItemScreen interface:
 * each add* method inflates one row and appends it to serviceInfoContainer, and the getters read
 * back what the user entered. Recipients typed, chosen from autocomplete or returned by a contact
 * picker go into the controller's recipient list and are redrawn as chips. The album spinner
 * carries a dummy "new album" entry that opens a creation dialog. The sendAfterCreateAlbum flag
 * links that dialog, addAlbumAndMarkAsDefault and sendItems, so a send can wait for the album to
 * be created.
 */
package com.gallavio.android.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ContactPickerAdapter;
import com.gallavio.android.ContactUtil;
import com.gallavio.android.activities.view.ChipsMultiAutoCompleteTextview;
import com.gallavio.android.activities.view.CustomSpinner;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.services.ExternalServiceUtils;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CreateExternalServiceAlbumController;
import com.gallavio.client.controller.SendItemScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.services.Album;
import com.gallavio.client.services.ContactShareViaService;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SendItemScreen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Share items to a recipient using different services.
 */
public class AndroidSendItemScreen extends BasicFragmentActivity implements SendItemScreen {

    /**
     * Extra key set to true in the result intent that sendItems returns with RESULT_OK once the
     * controller reports the items were sent.
     */
    public static final String RESULT_ITEMS_SENT = "RESULT_ITEMS_SENT";

    /**
     * Log tag for every trace, debug and error call in this activity.
     */
    private static final String TAG_LOG = AndroidSendItemScreen.class.getSimpleName();

    /**
     * The layout used as the container for the data.
     */
    private LinearLayout serviceInfoContainer;
    /**
     * Default system inflater, set in onCreate and used for the rows the add* methods append;
     * updateAlbums and getView use their own local inflaters instead.
     */
    private LayoutInflater layoutInflater;

    /**
     * Underlined label of the recipient row; a tap opens the contacts or mail picker for the
     * service given to addToRecipient.
     */
    private TextView toRecipientLabel;

    /**
     * Controllers
     */
    private SendItemScreenController sendItemScreenController;
    /**
     * Application controller taken from AppInitializer in onCreate; it supplies localization, the
     * display manager and the monitor used across the screen.
     */
    private Controller controller;
    /**
     * Always this activity, kept as a field so anonymous listeners and the album controller can
     * pass it as the Screen for dialogs and messages.
     */
    private SendItemScreen screen;

    /**
     * The id of the dummy album item used to offer the creation of a new album.
     */
    private String ID_NEW_ALBUM = String.valueOf(Long.MIN_VALUE);

    /**
     * True if the albums information has already been fetched.
     */
    private static boolean albumRefreshDone = false;

    /**
     * Privacy selector of the main form; its positions match the raw values stored in privacyType,
     * so a position can be turned back into the service's value.
     */
    private Spinner privacySpinner;
    /**
     * Privacy spinner inside the album creation dialog, replaced each time getView builds the
     * dialog; its positions match service.getAlbumPrivacy().
     */
    private Spinner privacyAlbumSpinner;

    /**
     * Stays null until addAlbumSelector runs, which is why onSaveInstanceState, getSelectedAlbum,
     * updateAlbums and onWindowFocusChanged all check it first.
     */
    private CustomSpinner albumSpinner;

    /**
     * Raw privacy values in the same order as the labels in privacySpinner; addPrivacySelector
     * appends to it and never clears it.
     */
    private List<String> privacyType = new Vector<String>();

    /**
     * Null until addDescription runs, in which case getDescription returns null.
     */
    private EditText description;

    /**
     * Chip input for recipients; addToRecipient creates it and addChips looks it up again inside
     * serviceInfoContainer.
     */
    private ChipsMultiAutoCompleteTextview toRecipient;
    /**
     * Autocomplete adapter over contact email rows; it is set only by setReceipientsAdapter, and
     * onItemClick reads its cursor rows.
     */
    private ContactPickerAdapter cpa;

    /**
     * Null until addSubject runs, in which case getSubject returns null.
     */
    private EditText subject;

    /**
     * Set when Send is pressed while the new-album entry is selected. It is cleared on dialog
     * cancel, on a validation error, or just before addAlbumAndMarkAsDefault runs the pending
     * send.
     */
    private boolean sendAfterCreateAlbum = false;
    /**
     * Cleared around every addChips call, because rebuilding chips rewrites the text field;
     * without it, the shorter text could be taken as a user deletion and a recipient would be
     * dropped.
     */
    private boolean deleteActionAllowed = true;

    /**
     * Request code for the phone contact picker, matched in onActivityResult.
     */
    private final int PICKUP_CONTACTS = 1;
    /**
     * Request code for the email contact picker, matched in onActivityResult.
     */
    private final int PICKUP_MAILS = 2;
    /**
     * Becomes true the first time the user selects the new-album entry; after that, every close of
     * the album spinner calls buildAlbumCreationDialog again.
     */
    private boolean firstSpinnerShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs in this order: controller lookup, layout, row container and inflater, then
        // setScreen and initScreen, so any add* call from then on has a container to append to.
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();

        setContentView(R.layout.actsenditem);

        serviceInfoContainer = (LinearLayout) findViewById(R.id.senditem_layserviceinfo);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sendItemScreenController = controller.getSendItemScreenController();
        screen = this;
        sendItemScreenController.setScreen(screen);

        // True on a fresh start and false when the activity is rebuilt from saved state; it also
        // resets albumRefreshDone a few lines below.
        boolean isFirstCreation = (savedInstanceState == null);

        String tag = sendItemScreenController.getMonitorEventTag();
        HashMap<String, String> extras = new HashMap<String, String>();
        // The monitor event gets the face-hint extra only when the hint was already shown for at
        // least one of the items being shared; otherwise the extras map stays empty.
        if (PlatformFactory.createMediaUtils()
                .isFaceHintHasBeenDisplayedForAnyOf(sendItemScreenController.getItemsIds())) {
            extras.put(MonitorReporterUtils.Extra.FACE_DETECTED_HINT_DISPLAYED.toString(), "true");
        }
        MonitorReporterUtils.reportEvent(tag, extras);

        //
        // Reset the album refresh flag when the screen is created from scratch.
        //
        albumRefreshDone &= !isFirstCreation;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Passes on whether this is a fresh start, so the controller can choose between defaults
        // and the values saved by onSaveInstanceState.
        sendItemScreenController.initScreen(isFirstCreation);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The current album and privacy choices are pushed to the controller as defaults, so a
        // rebuilt screen can select them again.
        super.onSaveInstanceState(savedInstanceState);

        //
        // Keep track of the user selection on the screen elements
        //
        if (albumSpinner != null) {
            // getSelectedAlbum may return null when the spinner has no selected item.
            sendItemScreenController.updateDefaultAlbum(getSelectedAlbum());
        }
        if (privacySpinner != null) {
            // getSelectedPrivacy also calls updateDefaultPrivacy itself, so the controller
            // receives the same value twice here.
            sendItemScreenController.updateDefaultPrivacy(getSelectedPrivacy());
        }
    }

    @Override
    public void onDestroy() {
        // Clears the controller's recipient list and detaches this screen, so a later screen
        // starts with no recipients and the controller stops calling into a destroyed activity.
        super.onDestroy();
        if (sendItemScreenController != null) {
            sendItemScreenController.getRecipients().clear();
            sendItemScreenController.setScreen(null);
        }
    }

    /**
     * Returns the activity itself as the platform UI object behind the Screen interface.
     */
    public Object getUiScreen() {
        return this;
    }

    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SEND_ITEM_SCREEN_ID;
    }

    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Shows the account address and the service icon, then gives focus to the icon.
     */
    public void setAccountInfo(String address, String serviceTag) {
        TextView accountInfo = (TextView)findViewById(R.id.senditem_accountInfo);
        accountInfo.setText(address);

        ImageView accountIcon = (ImageView)findViewById(R.id.senditem_imgserviceicon);
        int iconResId = ExternalServiceUtils.getServiceIconId(serviceTag);
        accountIcon.setImageResource(iconResId);
        // Give the focus to the icon in order to avoid giving the focus to the edittext of the phone number
        accountIcon.setFocusable(true);
        accountIcon.setFocusableInTouchMode(true);
        accountIcon.requestFocus();
    }

    /**
     * "mms" opens a phone-number picker through ACTION_GET_CONTENT, and "mail" opens a contact
     * picker through ACTION_PICK on the contacts URI; the chosen entry comes back to
     * onActivityResult under the matching request code.
     */
    public void startPickContactsOrMailPhoneActivity(String service) {
        int pickerCode = 0;
        Intent intentPickerContactsOrMail = null;
        if(service.equals("mms")) {
            pickerCode = PICKUP_CONTACTS;
            intentPickerContactsOrMail = new Intent(Intent.ACTION_GET_CONTENT);
            intentPickerContactsOrMail.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        } else if(service.equals("mail")) {
            pickerCode = PICKUP_MAILS;
            intentPickerContactsOrMail = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        }
        startActivityForResult(intentPickerContactsOrMail, pickerCode);
    }

    /**
     * textToFilter is compiled as a regular expression, so its metacharacters count. Each match in
     * the text becomes a link, and the transform filter ignores the matched text and always
     * returns link. For example, text "Read Terms and Privacy" with filter "Terms|Privacy" makes
     * both words open the same link.
     */
    public void setTermsInfo(String text, final String textToFilter, final String link) {
        TextView termsInfo = (TextView)findViewById(R.id.senditem_lblterms);
        termsInfo.setText(text);

        final Linkify.TransformFilter mTransform = new Linkify.TransformFilter() {
            public final String transformUrl(final Matcher match, String url) {
                return link;
            }
        };

        Pattern allLegals = Pattern.compile(textToFilter);
        Linkify.addLinks(termsInfo, allLegals, "", null, mTransform);
    }


    /**
     * Builds the album row. Opening the spinner the first time triggers an album refresh, and
     * choosing the dummy new-album entry leads to the creation dialog.
     */
    public void addAlbumSelector() {
        LinearLayout layAlbumRow = (LinearLayout)layoutInflater.inflate(R.layout.vwsenditemalbumselection, null);
        LinearLayout spiAlbumContainer = (LinearLayout)layAlbumRow.findViewById(R.id.senditem_spialbumcontainer);

        albumSpinner = (CustomSpinner) spiAlbumContainer.findViewById(R.id.senditem_albumspinner);
        albumSpinner.setPrompt(controller.getLocalization().getLanguage("send_item_select_album"));
        // onSpinnerClosed does nothing until firstSpinnerShown is set; after that each close calls
        // buildAlbumCreationDialog, which opens the dialog only if the new-album entry is still
        // selected.
        albumSpinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {

            @Override
            public void onSpinnerOpened() {
            }

            @Override
            public void onSpinnerClosed() {
                if(firstSpinnerShown) {
                    buildAlbumCreationDialog();
                }
            }
        });

        // While albumRefreshDone is false, a tap starts a refresh and returns true; the completion
        // callback then enables the super click. Once the refresh is done, the result of
        // setCallSuperPressClick(true) is returned instead.
        albumSpinner.setCustomPerformClickListener(new CustomSpinner.OnCustomPerformClick() {
            @Override public boolean performCustomClick() {
                boolean callSuper = true;
                if (!albumRefreshDone) {

                    //
                    // Start a refresh operation and at the end of that,
                    // let the spinner open again.
                    //
                    sendItemScreenController.refreshAlbumsInformation(
                            new SendItemScreenController.RefreshCompletedCallback() {

                        @Override
                        public void refreshCompleted(final boolean deprecated) {
                            // The refresh callback can run off the main thread, so the flag and
                            // the spinner are updated on the UI thread.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // The flag is static, so later instances skip the refresh too;
                                    // only a fresh onCreate clears it again.
                                    albumRefreshDone = true;
                                    // When the refresh reports deprecated, the spinner is not
                                    // re-enabled for the super click, although the refresh still
                                    // counts as done.
                                    if (!deprecated) {
                                        albumSpinner.setCallSuperPressClick(true);
                                    }
                                }
                            });
                        }
                    }, false);
                } else {
                    callSuper = albumSpinner.setCallSuperPressClick(true);
                }
                return callSuper;
            }
        });

        albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()  {
            // Counts selection callbacks so that the first one, fired for the initial selection
            // rather than by the user, never opens the creation dialog.
            int initializationCallCount = 0;
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Album album = getSelectedAlbum();
                // Only a later selection of the dummy entry opens the dialog here, and only once.
                // After firstSpinnerShown is set, the onSpinnerClosed listener handles reopening.
                if (initializationCallCount >= 1 && !firstSpinnerShown &&
                        album != null && album.getId().equals(ID_NEW_ALBUM)) {
                    firstSpinnerShown = true;
                    buildAlbumCreationDialog();
                }
                initializationCallCount++;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        addNewRowToServiceInfo(layAlbumRow);
    }

    /**
     * A new CreateExternalServiceAlbumController is built for every dialog shown.
     */
    private void buildAlbumCreationDialog(){
        final Album album = getSelectedAlbum();
        // start the album creation procedure only if the new album
        // item has been selected and the connection is available
        if (album.getId().equals(ID_NEW_ALBUM) && isConnectionAvailableOrDisplayMessage()) {
            Service service = sendItemScreenController.getService();
            final CreateExternalServiceAlbumController albumController =
                    new CreateExternalServiceAlbumController(controller, service, screen);
            buildAlbumCreationDialog(albumController, service);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // As soon as the focus is moved to this activity
        // let's close the spinner to give the user a feeling that the
        // selection has been accepted
        if (albumSpinner != null && albumSpinner.hasBeenOpened() && hasFocus) {
            albumSpinner.performClosedEvent();
        }
    }

    /**
     * Fills the album spinner. The dropdown rows use a light AppCompat overlay theme. Albums that
     * have a privacy value show a second line naming who they are shared with, and the dummy entry
     * is drawn in italics with no second line.
     */
    public void updateAlbums(final Vector albums, final Album defaultAlbum) {

        if (albumSpinner != null) {
            final Context contextThemeWrapper = new ContextThemeWrapper(this, com.facebook.R.style.Base_ThemeOverlay_AppCompat_Light);
            final LayoutInflater layoutInflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ArrayAdapter<Album> alsAlbums = new ArrayAdapter<Album>(this, R.layout.vwspinner_senditem) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    Album album = getItem(position);
                    String name = album.getName();
                    String privacyType = album.getPrivacy();

                    // The layout is chosen only when no view is recycled, so a reused view keeps
                    // its earlier one- or two-line layout; the null check on text2View covers
                    // one-line rows.
                    if (convertView == null) {
                        int layoutId = android.R.layout.simple_list_item_1;
                        if (privacyType != null) {
                            layoutId = android.R.layout.simple_list_item_2;
                        }
                        convertView = layoutInflater.inflate(layoutId, parent, false);
                    }

                    TextView textView = (TextView)convertView.findViewById(android.R.id.text1);
                    textView.setText(name);
                    TextView text2View = (TextView)convertView.findViewById(android.R.id.text2);
                    if(privacyType != null && text2View != null) {
                        String sharedLabel = controller.getLocalization().getLanguage("send_item_shared_with");
                        // The ${PRIVACY_TYPE} placeholder in the localized label is replaced with
                        // the readable label, for example "friends" becomes the localized friends
                        // label.
                        sharedLabel = StringUtil.replaceAll(sharedLabel, "${PRIVACY_TYPE}", getPrivacyTypeLabel(privacyType));
                        text2View.setText(sharedLabel);
                    }
                    if(album.getId().equals(ID_NEW_ALBUM)) {
                        if(textView != null) {
                            textView.setGravity(Gravity.CENTER_VERTICAL);
                            textView.setTypeface(null, Typeface.ITALIC);
                            textView.setTextColor(getResources().getColor(R.color.custom_text_send_item_view_spinner_color));
                        }
                        if(text2View != null) {
                            text2View.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if(textView != null) {
                            textView.setGravity(Gravity.TOP);
                            textView.setTypeface(null, Typeface.NORMAL);
                            textView.setTextColor(getResources().getColor(R.color.custom_text_send_item_view_spinner_color));
                        }
                        if(text2View != null) {
                            text2View.setVisibility(View.VISIBLE);
                            text2View.setTextColor(getResources().getColor(R.color.custom_text_send_item_view_spinner_color));
                        }
                    }
                    return convertView;
                }
            };

            // Real albums are sorted by name ignoring case before the dummy entry is added, so
            // "beach", "Alps", "city" become Alps, beach, city, with the new-album entry last.
            if (albums != null) {
                for (int i = 0; i < albums.size(); ++i) {
                    Album al = (Album)albums.elementAt(i);
                    alsAlbums.add(al);
                }
                //Force the albums to be sorted
                alsAlbums.sort(
                    new Comparator<Album>() {
                        @Override
                        public int compare(Album lhs, Album rhs) {
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        }
                    });
            }

            // The dummy entry is offered only when the controller says the service allows album
            // creation.
            if (sendItemScreenController.isAlbumCreationPossible()) {
                alsAlbums.add(getNewAlbumAlbum());
            }
            albumSpinner.setAdapter(alsAlbums);
            // getPosition finds the default through Album equality; when it returns -1 the spinner
            // keeps its current selection.
            if (defaultAlbum != null) {
                int position = alsAlbums.getPosition(defaultAlbum);
                if (position >= 0) {
                    albumSpinner.setSelection(position);
                }
            }
        }
    }

    /**
     * Builds a new dummy entry on every call. Removing it from the adapter therefore relies on
     * Album equality matching a different instance with the same data.
     */
    private Album getNewAlbumAlbum() {
        return new Album(ID_NEW_ALBUM, controller.getLocalization().getLanguage("create_album_creation"), "");
    }

    public void addAlbumAndMarkAsDefault(final Album album) {
        // This method is called to move the album creation album
        // and in its place a newly created album
        Runnable runnable = new Runnable() {
            // Runs on the UI thread because the adapter and the spinner are changed here.
            public void run() {
                @SuppressWarnings("unchecked")
                ArrayAdapter<Album> alsAlbums = (ArrayAdapter<Album>)albumSpinner.getAdapter();
                // The dummy entry is taken out before sorting so it cannot land among the real
                // albums, and it is added back at the end afterwards.
                alsAlbums.remove(getNewAlbumAlbum());
                //Added just created album and force the albums to be sorted
                alsAlbums.add(album);
                alsAlbums.sort(
                    new Comparator<Album>() {
                        @Override
                        public int compare(Album lhs, Album rhs) {
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        }
                    });
                alsAlbums.add(getNewAlbumAlbum());
                alsAlbums.notifyDataSetChanged();

                // Selects the new album so getSelectedAlbum returns it when the pending send reads
                // the form.
                albumSpinner.setSelection(alsAlbums.getPosition(album));

                // The flag is cleared before sendItems so that a repeated album callback cannot
                // send the items twice.
                if (sendAfterCreateAlbum) {
                    sendAfterCreateAlbum = false;
                    sendItems();
                }
            }
        };
        runOnUiThread(runnable);
    }

    public void addDescription() {
        // Appends a description row; getDescription reads its text later.
        LinearLayout layDescriptionRow = (LinearLayout) layoutInflater.inflate(R.layout.vwsenditemdescription, null);
        description = (EditText) layDescriptionRow.findViewById(R.id.senditem_lbldescription);
        addNewRowToServiceInfo(layDescriptionRow);
    }

    /**
     * Looks the recipient field up inside serviceInfoContainer, so the recipient row must already
     * be appended. It then redraws every chip from the controller's recipient list, which rewrites
     * the field's text.
     */
    public void addChips() {
        toRecipient = (ChipsMultiAutoCompleteTextview) serviceInfoContainer.findViewById(R.id.send_item_to_recipient);
        toRecipient.setChips(sendItemScreenController.getRecipients());
    }

    /**
     * Uses the EMAIL_SUBJECT_TEXT_PARAM intent extra as the subject. When that is null or empty,
     * it uses the localized default with ${APP_NAME} replaced by the localized app name.
     */
    public void addSubject() {
        LinearLayout laySubjectRow = (LinearLayout) layoutInflater.inflate(R.layout.vwsenditemsubject, null);
        subject = (EditText) laySubjectRow.findViewById(R.id.senditem_lblsubject);
        Intent intent = getIntent();
        String emailSubj = intent.getStringExtra("EMAIL_SUBJECT_TEXT_PARAM");
        if(StringUtil.isNullOrEmpty(emailSubj)) {
            emailSubj = controller.getLocalization().getLanguage("share_label_subject");
            emailSubj = StringUtil.replaceAll(emailSubj, "${APP_NAME}",controller.getLocalization().getLanguage("app_name"));
        }
        subject.setText(emailSubj);
        addNewRowToServiceInfo(laySubjectRow);
    }

    public void addToRecipient(final String service) {
        LinearLayout layToRecipientRow = (LinearLayout) layoutInflater.inflate(R.layout.vwsenditemtorecipient, null);
        toRecipient = (ChipsMultiAutoCompleteTextview) layToRecipientRow.findViewById(R.id.send_item_to_recipient);

        // Each time the field gains focus, the contacts permission is checked and the suggestion
        // adapter may be reloaded.
        toRecipient.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    updateToRecipientAdapter(AndroidSendItemScreen.this);
                }
            }
        });

        // Suggestions appear after two typed characters, and the no-extract flag keeps the
        // keyboard from opening its full-screen editor.
        toRecipient.setThreshold(2);
        toRecipient.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        toRecipient.addTextChangedListener(new TextWatcher() {

            // newContact marks that a typed address was added and chips need redrawing.
            // avoidSpaceLoop blocks separator handling until that redraw ends. oldString holds the
            // previous text so deletions can be detected.
            boolean newContact = false;
            boolean avoidSpaceLoop = false;
            String oldString = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final Vector<StringBuilder> recipients = new Vector<StringBuilder>();
                try {
                    // count of one or more means characters were inserted at start. Only the first
                    // inserted character is checked for a space, comma or semicolon.
                    if (count >= 1) {
                        //Keep track of the previous string status
                        oldString = s.toString();
                        boolean spaceDetected = (((s.charAt(start))) == ' ');
                        boolean commaDetected = (s.charAt(start)) == ',';
                        boolean semicolonDetected = (s.charAt(start)) == ';';
                        if ((commaDetected | spaceDetected| semicolonDetected) && !avoidSpaceLoop) {
                            if (commaDetected | semicolonDetected) {
                                s = (s.toString().replace(s.charAt(start), ' '));
                            }
                            String[] token = s.toString().split(" ");
                            for (String currentToken: token) {
                                if(StringUtil.isValidEmail(currentToken)) {
                                    ContactShareViaService contactAddedByUser = new ContactShareViaService(currentToken, currentToken);
                                    sendItemScreenController.setRecipient(contactAddedByUser);
                                    // Blocks separator handling until afterTextChanged redraws the
                                    // chips, so the text change caused by addChips does not add
                                    // the same addresses again.
                                    avoidSpaceLoop = true;
                                    newContact = true;
                                }
                            }
                        }
                    } else {
                        // we have to manage the delete action
                        if ((deleteActionAllowed) && (s.length() < oldString.length())) {
                            if ((sendItemScreenController.getRecipients().size() > 0)) {
                                //Let's check which contact has been deleted by the user
                                for (int i = sendItemScreenController.getRecipients().size(); i >0; i--) {
                                    if(!s.toString().contains(sendItemScreenController.getRecipients().get(i - 1).getName())) {
                                        sendItemScreenController.getRecipients().remove((i - 1));
                                        break;
                                    }
                                }
                            }
                        }
                        //Keep track of the previous string status
                        oldString = s.toString();
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    //Deleted all things
                    Log.debug(TAG_LOG, e.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refresh the UI if a new contact is in the sendItemScreenController.getRecipients() list
                if (newContact) {
                    // Chips are redrawn with deletion handling off, so the rewritten text removes
                    // no recipient; avoidSpaceLoop is cleared afterwards so the next separator is
                    // handled again.
                    newContact = false;
                    deleteActionAllowed = false;
                    addChips();
                    deleteActionAllowed = true;
                    avoidSpaceLoop = false;
                }
            }
        });

        toRecipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the display name and the DATA1 column of the selected email row, and turns
                // them into a recipient whose address is that value.
                Cursor cur = (Cursor) cpa.getItem(position);
                cur.moveToPosition(position);

                int indexName = cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
                String name = cur.getString(indexName);

                int indexMail = cur.getColumnIndexOrThrow(ContactsContract.Data.DATA1);
                String mail = cur.getString(indexMail);

                ContactShareViaService contact = new ContactShareViaService(name, mail);
                sendItemScreenController.setRecipient(contact);
                //Keep trace about input in EditBox
                if (sendItemScreenController.getRecipients() != null) {
                    // Deletion handling is turned off while the chips are redrawn, so the
                    // rewritten text does not remove the contact just added.
                    deleteActionAllowed = false;
                    addChips();
                    Log.trace(TAG_LOG, "onItemClick: " + sendItemScreenController.getRecipients().toString());
                    deleteActionAllowed = true;
                }
            }
        });


        // The row is appended before the label is set up, and it must be in the container before
        // any addChips call can find the field.
        addNewRowToServiceInfo(layToRecipientRow);

        toRecipientLabel = (TextView) layToRecipientRow.findViewById(R.id.send_item_to_recipient_lbl);

        // Underlines the whole label text to show it can be tapped.
        SpannableString content = new SpannableString(toRecipientLabel.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        toRecipientLabel.setText(content);

        toRecipientLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickContactsOrMailPhoneActivity(service);
            }
        });
    }

    /**
     * Manage the EDITTEXT behaviour according to the permission status
     */
    private void updateToRecipientAdapter(Context context) {
        // The adapter is attached here only when requestContactsPermission returns false;
        // otherwise onRequestPermissionsResult attaches it once the permission is granted.
        boolean isPermissionChecked = Permissions.Request.from(this).requestContactsPermission();
        if (!isPermissionChecked) {
            setReceipientsAdapter(context);
        }
    }

    /**
     * Assign the adapter to the custom EditBox
     */
    private void setReceipientsAdapter(Context context) {
        // Builds a new adapter over the contacts' email list each time and replaces the one on the
        // field.
        cpa = new ContactPickerAdapter(context,
                ContactUtil.getEmailAddressList(context, null));
        toRecipient.setAdapter(cpa);
    }

    /**
     * Make the keyboard visible to the user
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as a non-forced request on the recipient field.
        imm.showSoftInput(toRecipient, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Each raw privacy value goes into privacyType, and its readable label goes into the spinner
     * at the same index. The default is found by its raw value: with ["everyone", "self"] and
     * default "self", index 1 is selected. An unknown or null default leaves the first entry
     * selected.
     */
    public void addPrivacySelector(Vector privacyTypes, String defaultPrivacySelection) {
        LinearLayout layPrivacyRow = (LinearLayout)layoutInflater.inflate(R.layout.vwsenditemprivacyselection, null);

        privacySpinner = (Spinner)layPrivacyRow.findViewById(R.id.senditem_spiprivacy);

        ArrayAdapter<CharSequence> alsPrivacies = new ArrayAdapter<CharSequence>(this, R.layout.vwspinner_senditem);

        for (int i = 0; i < privacyTypes.size(); ++i) {
            String privacy = (String) privacyTypes.elementAt(i);
            privacyType.add(privacy);
            alsPrivacies.add(getPrivacyTypeLabel(privacy));
        }

        privacySpinner.setAdapter(alsPrivacies);

        if (defaultPrivacySelection != null) {
            int defIndex = privacyType.indexOf(defaultPrivacySelection);
            if (defIndex >= 0) {
                privacySpinner.setSelection(defIndex);
            }
        }
        addNewRowToServiceInfo(layPrivacyRow);
    }

    /**
     * Shows the localized item count from itemsCount, then adds one thumbnail for each tuple. Each
     * thumbnail is a 77dp square with 1dp padding on every side, converted to pixels for this
     * display.
     */
    public void addItemsThumbnails(Vector<Tuple> items, int itemsCount) {
        LinearLayout laySharedMediaThumbnailsRow = (LinearLayout)layoutInflater.inflate(R.layout.vwsenditemthumbnails, null);
        TextView itemsCountLabel = (TextView) laySharedMediaThumbnailsRow.findViewById(R.id.senditem_lblitemscount);

        String labelText =
            controller.getLocalization().getLanguageWithNumber("send_item_n_items", null, itemsCount);
        itemsCountLabel.setText(labelText);

        //
        // Now add all thumbnails to the layout
        //
        LinearLayout sharedMediaThumbnails =
            (LinearLayout) laySharedMediaThumbnailsRow.findViewById(R.id.senditem_laythumbs);
        for(Tuple item : items) {
            ThumbnailView tv = sendItemScreenController.createThumbnailView(item);

            //Set padding with 1dp as margin
            tv.setPadding(AndroidUtils.dipToPx(1, this), AndroidUtils.dipToPx(1, this),
                    AndroidUtils.dipToPx(1, this), AndroidUtils.dipToPx(1, this));

            // Set dimensions of the thumbnail widget
            View thumbnailView = (View) tv.getThumbnailView();
            thumbnailView.setLayoutParams(new FrameLayout.LayoutParams(AndroidUtils.dipToPx(77, this),
                    AndroidUtils.dipToPx(77, this)));

            sharedMediaThumbnails.addView(thumbnailView);
        }

        addNewRowToServiceInfo(laySharedMediaThumbnailsRow);
    }

    /**
     * Returns null when there is no album spinner or when nothing is selected.
     */
    public Album getSelectedAlbum() {
        Album selAlbum = null;
        if (albumSpinner != null) {
            selAlbum = (Album)albumSpinner.getSelectedItem();
        }
        return selAlbum;

    }

    public String getDescription() {
        String description = null;
        if (this.description != null) {
            description = this.description.getText().toString();
        }
        return description;
    }

    /**
     * Returns the raw text of the field as shown, including any separators, or null before
     * addToRecipient has run.
     */
    public String getToRecipients() {
        String toRecipients = null;
        if (toRecipient != null) {
            toRecipients = toRecipient.getText().toString();
        }
        return toRecipients;
    }

    public String getSubject() {
        String subjectEn = null;
        if (subject != null) {
            subjectEn = subject.getText().toString();
        }
        return subjectEn;
    }

    /**
     * Turns the selected position back into a raw value through privacyType and also stores it as
     * the controller's default privacy.
     */
    public String getSelectedPrivacy() {
        String selPrivacy = null;
        if (privacySpinner != null) {
            int pos = privacySpinner.getSelectedItemPosition();
            selPrivacy = privacyType.get(pos);
            sendItemScreenController.updateDefaultPrivacy(selPrivacy);
        }
        return selPrivacy;
    }

    /**
     * A divider goes in before every row except the first, so n rows get n-1 dividers.
     */
    private void addNewRowToServiceInfo(LinearLayout view) {
        if (serviceInfoContainer.getChildCount() > 0) {
            View divider = layoutInflater.inflate(R.layout.vwroundedboxdivider, null);
            serviceInfoContainer.addView(divider);
        }

        serviceInfoContainer.addView(view);
    }

    /**
     * Maps service privacy values to localized labels, ignoring case and accepting both plain and
     * "is_" forms. For example, "IS_PUBLIC" gets the public label. Any value not listed, such as
     * "circles", is returned as it is.
     */
    private String getPrivacyTypeLabel(String privacy) {
        Localization loc = controller.getLocalization();
        String label;
        if (privacy.equalsIgnoreCase("everyone")) {
            label = loc.getLanguage("send_item_privacy_everyone");
        } else if (privacy.equalsIgnoreCase("friends") || privacy.equalsIgnoreCase("is_friend")) {
            label = loc.getLanguage("send_item_privacy_friends");
        } else if (privacy.equalsIgnoreCase("friends-of-friends") || privacy.equalsIgnoreCase("friends_of_friends")) {
            label = loc.getLanguage("send_item_privacy_friends_of_friends");
        } else if (privacy.equalsIgnoreCase("public") || privacy.equalsIgnoreCase("is_public")) {
            label = loc.getLanguage("send_item_privacy_public");
        } else if (privacy.equalsIgnoreCase("private") || privacy.equalsIgnoreCase("is_private")) {
            label = loc.getLanguage("send_item_privacy_private");
        } else if (privacy.equalsIgnoreCase("protected") || privacy.equalsIgnoreCase("is_protected")) {
            label = loc.getLanguage("send_item_privacy_protected");
        } else if (privacy.equalsIgnoreCase("family") || privacy.equalsIgnoreCase("is_family")) {
            label = loc.getLanguage("send_item_privacy_family");
        } else if (privacy.equalsIgnoreCase("family_and_friend") || privacy.equalsIgnoreCase("is_family_and_friend")) {
            label = loc.getLanguage("send_item_privacy_family_and_friends");
        } else if (privacy.equalsIgnoreCase("custom")) {
            label = loc.getLanguage("send_item_privacy_custom");
        } else if (privacy.equalsIgnoreCase("all_friends")) {
            label = loc.getLanguage("send_item_privacy_all_friend");
        } else if (privacy.equalsIgnoreCase("networks_friends")) {
            label = loc.getLanguage("send_item_privacy_network_friends");
        } else if (privacy.equalsIgnoreCase("friends_of_friends")) {
            label = loc.getLanguage("send_item_privacy_friends_of_friends");
        } else if (privacy.equalsIgnoreCase("self")) {
            label = loc.getLanguage("send_item_privacy_self");
        } else {
            label = privacy;
        }
        return label;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and results without data are ignored entirely.
        if (resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            ContactShareViaService MMScontact = null;

            switch (requestCode) {
                case PICKUP_CONTACTS:
                    // A phone pick gives one number and name; null is returned when the query
                    // finds nothing, and then no recipient is added.
                    MMScontact = getPhoneContact(uri);
                    if (MMScontact != null) {
                        addSelectedContactAsRecipient(MMScontact);
                    }
                    break;
                case PICKUP_MAILS:
                    try {
                        Vector<ContactShareViaService> contact = ContactUtil.getEmailContact(this, uri);
                        // No email shows a message, one email becomes the recipient directly, and
                        // several emails go to the controller's handler for a contact with several
                        // addresses. Any failure in the lookup also shows the no-mail message.
                        if (contact.isEmpty()) {
                            sendItemScreenController.showNoMailForSelectedContact();
                        } else if (contact.size() == 1) {
                            sendItemScreenController.setRecipient(contact);
                        } else if (contact.size() > 1) {
                            sendItemScreenController.setRecipientFromEmailsOfSelectedContact(contact);
                        }
                    } catch (Exception e) {
                        Log.error(TAG_LOG, "Failed to get contact", e);
                        sendItemScreenController.showNoMailForSelectedContact();
                    }
                    break;
            }
            //Keep trace about input in EditBox
            deleteActionAllowed = false;
            addChips();
            deleteActionAllowed = true;
            toRecipient.clearFocus(); //Picking email, focus was on chip box. Remove focus

        }
    }

    /**
     * We manage the automatism to put the returned contact into the correct screen control that is
     * mainly represented by --> [Private List -> toRecipient]
     * @param contact the contact to be added as recipient, if available
     */
    private void addSelectedContactAsRecipient(ContactShareViaService contact) {
        Vector serviceRecipients = sendItemScreenController.getServiceRecipients();
        if (!serviceRecipients.contains(contact)) {
            serviceRecipients.add(contact);
        }
        sendItemScreenController.setRecipient(contact);

        String currentToRecipList = toRecipient.getText().toString();
        if (currentToRecipList != null) {
            // A plain substring check decides whether the name is already in the text. For
            // example, "Ann" is taken as present inside "Anna", so it is not appended.
            boolean alreadyInToRecipList = (currentToRecipList.indexOf(contact.getName()) > -1)? true : false;
            if (!alreadyInToRecipList) {
                if (currentToRecipList.length() > 0) {
                    // A new name is joined to the existing text with a comma, for example "Bob"
                    // becomes "Bob,Ann".
                    toRecipient.setText(currentToRecipList + "," + contact.getName());
                } else {
                    toRecipient.setText(contact.getName());
                }
            }
        } else {
            toRecipient.setText(contact.getName());
        }
        // The controller receives the final field text after the name has been added.
        sendItemScreenController.updateRecipientText(toRecipient.getText().toString());
    }

    /**
     * Queries the picked URI for the number and display name, and takes the first row.
     */
    private ContactShareViaService getPhoneContact(Uri uri) {
        String number;
        String name;
        Cursor c = null;
        try {
            c= getContentResolver().query(uri, new String[]
                { Phone.NUMBER, Phone.DISPLAY_NAME }, null, null, null);
            // A null cursor or an empty result returns null; the finally block still closes any
            // cursor, including on this early return.
            if (c == null || !c.moveToFirst()) {
                return null;
            }

            number = c.getString(0);
            name = c.getString(1);
            return new ContactShareViaService(name, number);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Build the dialog to start the album creation procedure. This method should be called
     * only if the controller suggest that the service is ready
     */
    private void buildAlbumCreationDialog(final CreateExternalServiceAlbumController albumController,
            final Service service) {
        final HashMap<String, String> attributes = new HashMap<String, String>();
        Localization loc = controller.getLocalization();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(loc.getLanguage("create_album_title"));
        builder.setView(getView(service, attributes, albumController));

        //We modify the listener after create the dialog
        builder.setPositiveButton(loc.getLanguage("dialog_ok"),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.setNegativeButton(loc.getLanguage("dialog_cancel"),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelling the dialog by button or back key drops any pending send, so creating
                // an album later will not send the items.
                sendAfterCreateAlbum = false;
            }
        });

        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                sendAfterCreateAlbum = false;
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        //Override the listener, to avoid the dismiss action
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConnectionAvailableOrDisplayMessage()) {
                    // An empty map means no field has been typed in, which counts as an error.
                    // Otherwise any required field whose stored text is empty stops the creation
                    // with the error message.
                    if (!attributes.isEmpty()) {
                       //Check if all the required fields are specified
                        for (Map.Entry<String, String> entry : attributes.entrySet()) {
                            if (albumController.isFieldRequired(entry.getKey())) {
                                if (attributes.get(entry.getKey()).isEmpty()) {
                                    sendAfterCreateAlbum = false;
                                    controller.getDisplayManager().showMessage(screen, controller.getLocalization().
                                            getLanguage("create_album_error_message"));
                                    return;
                                }
                            }
                        }

                        String accessType = null;
                        if (privacyAlbumSpinner != null) {
                            int accessIdx = privacyAlbumSpinner.getSelectedItemPosition();
                            // The dialog spinner's position selects the same index in the
                            // service's album privacy list, because the labels were added in that
                            // order.
                            accessType = service.getAlbumPrivacy().get(accessIdx);
                        }
                        //Dismiss the dialog after clicking
                        albumController.startCreationAlbum(accessType, attributes);
                        dialog.dismiss();
                    } else {
                        sendAfterCreateAlbum = false;
                        controller.getDisplayManager().showMessage(screen, controller.getLocalization().
                                getLanguage("create_album_error_message"));
                    }
                }
            }
        });
    }

    /**
     * Delegates to the display manager, passing the localized no-connection message for it to
     * show.
     */
    private boolean isConnectionAvailableOrDisplayMessage() {
        return controller.getDisplayManager().isConnectionAvailableOrDisplayMessage(screen,
                controller.getLocalization().getLanguage("no_connection_toast"));
    }

    /**
     * Builds the dialog body. Each attribute the album controller marks as important gets a
     * labelled text field; its label key is "create_album_attribute_" plus the attribute, for
     * example create_album_attribute_title. A privacy row and an explanatory text follow.
     */
    private View getView(Service mService, final HashMap<String, String> attributes, final CreateExternalServiceAlbumController albumController) {
        final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup nullParent = null;
        ViewGroup mainLayout = (ViewGroup) inflater.inflate(R.layout.dialogcreatealbum, nullParent);
        final ViewGroup containerView = (ViewGroup)mainLayout.findViewById(R.id.create_album_container);

        Vector<String> createAlbumAttribute = mService.getAlbumAttributes();
        Localization loc = controller.getLocalization();

        if (!createAlbumAttribute.isEmpty() && createAlbumAttribute.size() > 0) {

            TextView attributeLabel;
            EditText attributeValue;

            for (final String attribute : createAlbumAttribute) {
                if(albumController.getImportantFieldsFromService(attribute)) {
                    //Add row with label and text
                    LinearLayout layRecipientRow = (LinearLayout)inflater.inflate(R.layout.dialogcreatealbumattributerow, nullParent);

                    attributeLabel = (TextView)layRecipientRow.findViewById(R.id.create_album_attribute_label);
                    attributeLabel.setText(loc.getLanguage("create_album_attribute_" + attribute));

                    attributeValue = (EditText)layRecipientRow.findViewById(R.id.create_album_attribute);
                    attributeValue.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Every edit overwrites this attribute's entry, so the map always
                            // holds the latest text of each edited field.
                            attributes.put(attribute, s.toString());
                        }
                    });

                    containerView.addView(layRecipientRow);

                    // The child count is always above zero right after adding a row, so each
                    // attribute row is followed by a divider.
                    if (containerView.getChildCount() > 0) {
                        containerView.addView(inflater.inflate(R.layout.vwroundedboxdivider, null));
                    }
                }
            }
        }

        // The privacy row is added only when the service lists album privacy values; its dropdown
        // uses the light overlay theme.
        if (!(mService.getAlbumPrivacy().isEmpty())) {
            final Context contextThemeWrapper = new ContextThemeWrapper(this, com.facebook.R.style.Base_ThemeOverlay_AppCompat_Light);
            final LayoutInflater layoutInflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layPrivacyAlbumRow = (LinearLayout)layoutInflater.inflate(R.layout.dialogcreatealbumprivacyrow, nullParent);

            privacyAlbumSpinner = (Spinner)layPrivacyAlbumRow.findViewById(R.id.create_album_privacy);

            if(privacyAlbumSpinner != null){
                TextView privacyLabel;
                privacyLabel = (TextView)layPrivacyAlbumRow.findViewById(R.id.create_album_privacy_label);
                privacyLabel.setText(loc.getLanguage("create_album_attribute_privacy"));

                ArrayAdapter<String> alsPrivacies = new ArrayAdapter<String>(this, R.layout.vwspinner_senditem) {
                    @Override
                    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
                        String privacy = getItem(position);

                        if (convertView == null) {
                            int layoutId = android.R.layout.simple_list_item_1;
                            convertView = layoutInflater.inflate(layoutId, parent, false);
                        }

                        TextView textView = (TextView)convertView.findViewById(android.R.id.text1);
                        textView.setText(privacy);
                        textView.setTextColor(getResources().getColor(R.color.custom_text_send_item_view_spinner_color));

                        return convertView;
                    }
                };
                if(mService.getAlbumPrivacy() != null) {
                    for (int i = 0; i < mService.getAlbumPrivacy().size(); ++i) {
                        String privacy = mService.getAlbumPrivacy().get(i);
                        // Labels are added in the service's order, so the spinner position maps
                        // straight back to getAlbumPrivacy().
                        alsPrivacies.add(getPrivacyTypeLabel(privacy));
                    }
                }
                privacyAlbumSpinner.setAdapter(alsPrivacies);
                containerView.addView(layPrivacyAlbumRow);
            }
        }

        LinearLayout layRecipientRow = (LinearLayout)inflater.inflate(R.layout.dialogcreatealbumtext, nullParent);
        TextView lblDialogTitle = (TextView)layRecipientRow.findViewById(R.id.create_album_label);
        String message = loc.getLanguage("create_album_label");
        // The ${SERVICE_NAME} placeholder is replaced with the service's display name.
        message = message.replace("${SERVICE_NAME}", mService.getDisplayName());
        lblDialogTitle.setText(message);

        ((ViewGroup) mainLayout.findViewById(R.id.create_album)).addView(layRecipientRow);
        return mainLayout;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up arrow acts like the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuid_item_send:
                final Album currentAlbum = getSelectedAlbum();
                // if album creation is possible and the creation has been selected we
                // start the album creation procedure and then the send operation
                if (sendItemScreenController.isAlbumCreationPossible() && currentAlbum != null
                        && currentAlbum.getId().equals(ID_NEW_ALBUM)) {
                    if (isConnectionAvailableOrDisplayMessage()) {
                        sendAfterCreateAlbum = true;
                        Service service = sendItemScreenController.getService();
                        final CreateExternalServiceAlbumController albumController =
                                new CreateExternalServiceAlbumController(controller, service, screen);
                        buildAlbumCreationDialog(albumController, service);
                    }
                } else {
                    sendItems();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String permissions[],
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every request code is handled the same way, and only the current contacts permission
        // state is checked.
        boolean isGranted = Permissions.Check.from(this).isContactsPermissionGranted();
        if (isGranted) {
            // When access is granted, the suggestions are loaded and the keyboard is shown again,
            // since the permission prompt interrupted typing.
            setReceipientsAdapter(this);
            showKeyboard();
        } else {
            boolean shouldShowRequestPermissionRationale =
                    shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
            // When denied, the keyboard comes back only if the system will not show a rationale
            // for the contacts permission.
            if (!shouldShowRequestPermissionRationale) {
                showKeyboard();
            }
        }
    }

    private void sendItems() {
        // On success, the result is set and the screen is hidden on the UI thread, because this
        // method can run from a callback off the main thread.
        if (sendItemScreenController.sendItems()) {
            //Close the current screen once the items are sent
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent result = new Intent();
                    result.putExtra(RESULT_ITEMS_SENT, true);
                    setResult(Activity.RESULT_OK, result);
                    controller.getDisplayManager().hideScreen(AndroidSendItemScreen.this);
                }
            });
        }
        // The monitor event is sent whether or not the send succeeded, as long as monitoring is
        // enabled and allowed by the user.
        if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Monitor enabled: Sharing action executed");
            }
            String monitorTag;
            // The tag is either the share-via or the share-to template, with ${SOURCE} replaced by
            // the refreshable plugin's label and ${SERVICE} replaced by the service's display
            // name.
            if (SendItemScreenController.isShareViaService(sendItemScreenController.getService())) {
                monitorTag = controller.getLocalization().getLanguage("monitor_tag_share_via_flow_executed");
            } else {
                monitorTag = controller.getLocalization().getLanguage("monitor_tag_share_to_flow_executed");
            }

            monitorTag = StringUtil.replaceAll(monitorTag, "${SOURCE}",
                    sendItemScreenController.getRefreshablePlugin().getLabel());
            monitorTag = StringUtil.replaceAll(monitorTag, "${SERVICE}",
                    sendItemScreenController.getService().getDisplayName());
            controller.getMonitor().sendEvent(monitorTag, null);
        }
    }

    @Override
    protected void reportSessionToMonitor(Activity activity) {
        // Reports the session only when a controller exists and the user allows monitoring, adding
        // a localized item name built from the plugin's tag.
        if (controller != null
            && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            HashMap<String,String> extras = new HashMap<String, String>() ;
            extras.put(MonitorReporterUtils.Extra.ITEM.toString(),
                controller.getLocalization().getLanguageWithSource("monitor_tag_name", sendItemScreenController.getRefreshablePlugin().getTag()));

            getMonitor().onActivityResumed((Screen)activity, extras) ;
        }
    }
}
