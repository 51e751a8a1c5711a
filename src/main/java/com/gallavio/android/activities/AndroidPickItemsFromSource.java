package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.functional.SerializableFunction;
import com.gallavio.util.StringUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Screen used by clients to launch an Activity to select items from a
 * source like picture, videos, etc.
 */
public class AndroidPickItemsFromSource extends BasicFragmentActivity implements Screen {

    private static final String TAG_LOG = AndroidPickItemsFromSource.class.getSimpleName();

    /**
     * This extra is used to specify the refreshable plugin id corresponding
     * to the source to pick the items from. It is an int 
     */
    public static final String REQUEST_REFRESHABLE_PLUGIN_ID = TAG_LOG + "_refreshableId";
    /**
     * This extra is used to specify the {@link Config} of the picker.
     * It is a serializable {@link Config}
     */
    public static final String REQUEST_CONFIG = TAG_LOG + "requestConfiguration";
    
    /**
     * This extra is used to store the ids of the items selected in the result
     * of the Activity. It is an array of long representing the ids of 
     * the items selected. 
     */
    public static final String RESULT_ITEM_IDS = TAG_LOG + "_itemIds";
    
    
    private RefreshablePlugin refreshablePlugin;
    private Controller globalController;
    private AppInitializer appInitializer;
    private Config config;
    
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link android.support.v4.view.ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private PickItemFromSourceThumbnailsGridView pickItemsGridView;
    
    /**
     * On create look for the id of the {@link RefreshablePlugin} in the extras
     * and setup the pager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without the extra, the plugin is looked up with id 2048. If the lookup gives no plugin,
        // getItem builds no page.
        int sourceId = getIntent().getIntExtra(REQUEST_REFRESHABLE_PLUGIN_ID, RefreshablePluginManager.GALLERY_ID);
        // A missing config is replaced by a default Config. Every field is then null or false, so
        // multi-selection, the localized empty-view texts, the default icon and the default title
        // are used.
        config = (Config) getIntent().getSerializableExtra(REQUEST_CONFIG);
        if(config == null ) {
            config = new Config();
        }
        setContentView(R.layout.actpickitemsfromsource);

        appInitializer = AppInitializer.i(this);
        globalController = appInitializer.getController();
        // This may be null. getItem checks it before building the picker page.
        refreshablePlugin = globalController.getRefreshablePluginManager().getRefreshablePlugin(sourceId);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);



        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.actpickitems_view_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    /**
     * Handler for the back/up button click
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // Handle clicks on the Up/Back button in the ActionBar
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            case R.id.menuid_pick_items_from_source_done:
            	onDonePressed();
            	handled = true;
            	break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
    
    private void onDonePressed() {
    	setResultAndFinish();
    }

    private void setResultAndFinish() {
    	// pickItemsGridView is the page 0 fragment, built by getItem or restored, as set by instantiateItem.
    	Collection<Long> items = pickItemsGridView.getController().getSelectedItemsIds();
    	
    	// With nothing selected, no result is set and the activity stays open, so Done does
    	// nothing.
    	if(!items.isEmpty()) {
    		Intent resultIntent = new Intent();
        	resultIntent.putExtra(RESULT_ITEM_IDS, convertLongCollectionToArray(items));
            // The plugin id is sent back with the ids so the caller knows which source they belong
            // to.
            resultIntent.putExtra(REQUEST_REFRESHABLE_PLUGIN_ID, refreshablePlugin.getId());
    		
    		setResult(Activity.RESULT_OK, resultIntent);
    		
    		finish();
    	}
    }
    
    /**
     * Copies the ids in iteration order, for example {5, 9} becomes [5, 9]. Each element is
     * unboxed, so the collection must not change or hold null while this runs.
     */
    private long[] convertLongCollectionToArray(Collection<Long> inputCollection) {
    	long[] result = new long[inputCollection.size()];
    	Iterator<Long> it = inputCollection.iterator();
    	
    	for(int i = 0; i < inputCollection.size(); i++) {
    		result[i] = it.next();
    	}
    	
    	return result;
    }
    
    /**
     * Track when this activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as visible before showing the last crouton.
        AppInitializer.i(this).getDisplayManager().addVisibleActivityOnStack(this);
        AppInitializer.i(this).getDisplayManager().showLastCrouton();
    }  

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Only position 0 gets a fragment. Any other position returns null.
            Fragment fragment = null;
            
            switch(position) {
		        case 0:
		    		// getItem is called to instantiate the fragment for the given page.
		
		            if (refreshablePlugin != null) {
		                Bundle args = null;
		    
		                // The adapter keeps this fragment, so the activity can read the selection
		                // from it on Done.
		                pickItemsGridView = new PickItemFromSourceThumbnailsGridView();
		                pickItemsGridView.setRefreshablePlugin(refreshablePlugin.getId());
		                // Multi-selection stays on even when config.isSingleItem is set. The
		                // controller enforces single selection by clearing the others on each
		                // click.
		                pickItemsGridView.setIsSingleItemSelected(false);
		                pickItemsGridView.setMultiSelectMenuVisibility(false);
		                
		                args = new Bundle();
		                // The config travels in the fragment arguments, which is why Config must
		                // be Serializable. onCreate reads it back under the same CONFIG key.
		                args.putSerializable(PickItemFromSourceThumbnailsGridView.CONFIG, config);
		                if(config.labelFilter != null ){
		                    // The label and extension filter keys are added only when the matching
		                    // config field is non-null.
		                    args.putLong("EXTRA_FILTER_BY_LABEL", config.labelFilter);
		                }
		                if(config.extensionsFilter != null ){
		                     args.putSerializable("FILTER_BY_EXTENSION", config.extensionsFilter );
		                }
		                
		                pickItemsGridView.setArguments(args);

		                fragment = pickItemsGridView;
		            }
		            break;
            }
            
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (position == 0 && item instanceof PickItemFromSourceThumbnailsGridView) {
                pickItemsGridView = (PickItemFromSourceThumbnailsGridView) item;
            }
            return item;
        }

        @Override
        public int getCount() {
        	// The pager holds exactly one page, the picker grid.
        	return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	// Pages have no title.
            return null;
        }
    }

    
    /**
     * Chronological source view used to pick items: it shows a "done" menu
     * item while in multiselect mode and a customizable empty view.
     */
    public static class PickItemFromSourceThumbnailsGridView extends AndroidChronologicalSourceView {
        
        public static final String CONFIG = "CONFIG";
        
        private Config config;
        
        @Override
        public void onCreate(Bundle inState) {
            super.onCreate(inState);
            // Arguments must contain CONFIG. The adapter always puts it there.
            config = (Config)getArguments().getSerializable(CONFIG);
            // Without this call onCreateOptionsMenu and onPrepareOptionsMenu are never called for
            // this fragment.
            setHasOptionsMenu(true);
        }

        
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The Done menu exists only in multiselect mode. The controller invalidates the menu
            // on entering and leaving that mode so this runs again.
            if (getController().isMultiSelectEnabled()) {
                inflater.inflate(R.menu.menu_pick_items_from_source, menu);
            }
        }
        
        @Override
        public void onPrepareOptionsMenu(Menu menu){
            super.onPrepareOptionsMenu(menu);
            // Outside multiselect mode the menu was not inflated and findItem returns null, hence
            // the check below.
            if(config.doneActionMessage != null){
                MenuItem item = menu.findItem(R.id.menuid_pick_items_from_source_done);
                if(item != null){
                    item.setTitle(config.doneActionMessage);
                }
            }
        }
        
        /**
         * Returns the custom {@link FullSourceViewController} used to pick items.
         */
        @Override
        protected FullSourceViewController createController() {
            return new PickItemFromSourceThumbnailsGridViewController(this, globalController, config);
        }
        
        /**
         * Inflates the placeholder shown when there are no items to pick.
         */
        @Override
        protected void inflateEmptyView(ViewGroup emptyViewContainer) {
            View.inflate(getContainerActivity(), 
                                            R.layout.vwsourceviewplaceholderbig, 
                                            emptyViewContainer);
            
            TextView lblTitle = (TextView)emptyViewContainer.findViewById(R.id.sourceviewplaceholder_lblTitle);
            TextView lblText = (TextView)emptyViewContainer.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
            ImageView thumb = (ImageView)emptyViewContainer.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);
            
            // The same tag is returned by getExpectedEmptyViewTag.
            emptyViewContainer.setTag(PICK_FROM_SOURCE_EMPTY_VIEW_TAG);
            
            lblTitle.setText(getEmptyViewTitle());
            lblText.setText(getEmtpyViewText());
            thumb.setImageResource(getEmptyViewIcon());
        }
        
        private String getEmptyViewTitle() {
            if(config.emptyViewTitle != null) {
                return config.emptyViewTitle;
            } else {
                return localization.getLanguage("source_placeholder_fullview_pickitem_title");
            }
        }
        
        private String getEmtpyViewText() {
            if( config.emptyViewMessage != null ) {
                return config.emptyViewMessage;
            } else {
                return localization.getLanguage("source_placeholder_fullview_pickitem_text");
            }
        }
        
        private int getEmptyViewIcon() {
            if( config.emptyViewIcon != null) {
                return config.emptyViewIcon;
            } else {
                // Without a custom icon, the placeholder icon is taken from the customization for
                // this plugin id.
                return (Integer)customization.getSourcePlaceHolderIcon(refreshablePlugin.getId()).getContent();
            }
            
        }
        
        @Override
        protected Object getExpectedEmptyViewTag() {
            return PICK_FROM_SOURCE_EMPTY_VIEW_TAG;
        }
    }
    
    /**
     * Controller of the picker view: it changes the default onThumbnailClicked
     * behavior so that clicks select items instead of opening them.
     */
    public static class PickItemFromSourceThumbnailsGridViewController extends AndroidChronologicalFullViewController {
        
        private Config config;
        
        public PickItemFromSourceThumbnailsGridViewController(FullSourceView view, Controller controller, Config config) {
            super(view, controller);
            this.config = config;
        }
        
        /**
         * Overrides onThumbnailClicked, to remove the redirection of viewing
         * the items, since this is done to pick a few of them.
         */
        @Override
        public void onThumbnailClicked(ThumbnailView tv) {
            // Clearing all selections before the long click leaves at most the tapped item
            // selected.
            if( config.isSingleItem ) {
                // explicitly unselect all the other items
                unselectAllItems();
                // we now process the click as if it was a long click
                onThumbnailLongClicked(tv);
                // if the item isn't selected, select it as with a long click
            } else if(!isItemSelected(tv.getItemId())) {
                onThumbnailLongClicked(tv);
                // if the item is selected, use the default behavior
            } else {
                super.onThumbnailClicked(tv);
            }    
        }
        
        /**
         * Override the callback, to invalidate the options Menu once the 
         * multiselect mode is enabled.
         */
        @Override
        protected void onEnterMultiSelectMode() {
            
            //Entered multiselect mode, invalidates the menu (needed to show done and cancel)
            ((Fragment)view).getActivity().supportInvalidateOptionsMenu();
        }
        
        @Override
        protected void onExitMultiSelectMode() {
            super.onExitMultiSelectMode();
            //Exited multiselect mode, invalidates the menu (needed to hide done and cancel)
            ((Fragment)view).getActivity().supportInvalidateOptionsMenu();
        }
        
        /**
         * Override this, in order to display the number of items currently selected.
         */
        @Override
        protected String computeActionBarTitle () {
            // The title is recomputed from the current number of selected items.
            return computeActionBarTitle(getSelectedItemsCount());
        }
        
        private String computeActionBarTitle(int selectedItemsCount) {
            if(config.pageTitleSupplier != null){
                // The supplier receives the selected count and returns the whole title text.
                return config.pageTitleSupplier.apply(selectedItemsCount);
            } else {
                return computeDefaultActionBarTitle(selectedItemsCount);
            }
        }
        
        private String computeDefaultActionBarTitle(int selectedItemsCount) {
            String zeroItemsSelectedString           = localization.getLanguage("actionbar_select_items");
            String nItemsSelectedString              = localization.getLanguage("actionbar_items_selected");
            
            // "${N}" is replaced by the count. For 3 selected, a template "${N} items" becomes "3
            // items". Zero or fewer uses the "select items" label instead.
            nItemsSelectedString = StringUtil.replaceAll(nItemsSelectedString, "${N}", Integer.toString(selectedItemsCount));
            
            // if we have no items selected, display the "select items" label
            if( selectedItemsCount <= 0 ) {
                nItemsSelectedString = zeroItemsSelectedString;
            }
            return nItemsSelectedString;
        }
   
    }
    
    /**
     * Options of the picker, passed as an Intent extra and a fragment argument, so it and its
     * fields must be serializable. Each null field means the default is used.
     */
    public static class Config implements Serializable {
        public String emptyViewTitle;
        public String emptyViewMessage;
        public Integer emptyViewIcon;
        public SerializableFunction<Integer, String> pageTitleSupplier;
        public String doneActionMessage;
        public ExtensionsFilter extensionsFilter;
        /**
         * False by default, which allows selecting several items.
         */
        public boolean isSingleItem;
        /**
         * Null means no label filter argument is passed to the grid.
         */
        public Long labelFilter;
    }
    
    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID;
    }
    
    @Override
    protected HashMap<String, String> getMonitorExtras() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        
        // Reads the tag of refreshablePlugin for the monitoring extras.
        hashMap.put(MonitorReporterUtils.Extra.ITEM.toString(), 
                Controller.getInstance().getLocalization().getLanguageWithSource("monitor_tag_name", refreshablePlugin.getTag()));
        
        return hashMap;
    }
}
