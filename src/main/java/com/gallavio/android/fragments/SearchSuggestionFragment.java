/*
 * Shows label suggestions for one refreshable source plugin as three thumbnail rows, for faces,
 * places and scenes, plus child fragments for source and type selection. The plugin id comes from
 * the fragment arguments and is looked up again for each use. The fragment forwards onResume and
 * onDetach to every row and acts as their label click handler. Each row's "more" button opens the
 * full labels screen for its origin.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.dal.UserFeatureRepository;
import com.gallavio.util.JsonParserImpl;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class SearchSuggestionFragment extends BasicFragment implements LabelsViewController.LabelClickHandler {


    private String TAG_LOG = SearchSuggestionFragment.class.getSimpleName();

    /**
     * Rows are built in onCreateView and driven from onResume and onDetach.
     */
    OriginThumbSuggestionRow scenesGlobalView;
    OriginThumbSuggestionRow placesGlobalView;
    FaceOriginThumbSuggestionRow facesGlobalView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_search_suggestion_gallery, container, false);

        View facesContainer = rootView.findViewById(R.id.faces_container);
        View placesContainer = rootView.findViewById(R.id.places_container);
        View scenesContainer = rootView.findViewById(R.id.scenes_container);

        // Only the faces row opens its "more" screen with multiselect enabled.
        facesGlobalView = new FaceOriginThumbSuggestionRow(facesContainer,
                Labels.Origin.FACE.toString(),
                getOnMoreButtonClickListener(Labels.Origin.FACE.toString(), true),
                getSourcePlugin(),
                (Screen) getContainerUiScreen());
        facesGlobalView.withLabelClickHandler(this);

        // Arguments must be set, since this line and getSourcePlugin read them unchecked. Only the
        // key's presence matters here, not its value.
        if (getArguments().containsKey("FACE_RECOGNITION_SHOW_DIALOG")) {
            facesGlobalView.showFaceConsentDialog();
        }

        placesGlobalView = new OriginThumbSuggestionRow(placesContainer,
                Labels.Origin.GEOLOCALIZED.toString(),
                getOnMoreButtonClickListener(Labels.Origin.GEOLOCALIZED.toString(), false),
                getSourcePlugin(),
                (Screen) getContainerUiScreen());
        placesGlobalView.withLabelClickHandler(this);

        scenesGlobalView = new OriginThumbSuggestionRow(scenesContainer,
                Labels.Origin.TAGGED.toString(),
                getOnMoreButtonClickListener(Labels.Origin.TAGGED.toString(), false),
                getSourcePlugin(),
                (Screen) getContainerUiScreen());
        // The scenes row is further gated on the TAGGING feature being active or absent.
        scenesGlobalView.withLabelClickHandler(this)
                .dependsOnUserFeature(UserFeatureRepository.UserFeature.TAGGING);



        // Child fragments are added only on first creation; after recreation the child fragment
        // manager restores them, so adding them again would duplicate them.
        if (savedInstanceState == null) {
            Fragment sources = (Fragment) getSourcePlugin()
                    .createSourceSelectionView();
            getChildFragmentManager()
                    .beginTransaction().add(R.id.sources_container, sources).commit();

            Fragment types = getTypesSelectionFragment();
            getChildFragmentManager()
                    .beginTransaction().add(R.id.types_container, types).commit();
        }


        return rootView;
    }

    private Fragment getTypesSelectionFragment() {
        Bundle params = new Bundle();

        // Forwards this fragment's plugin id under the same key this fragment reads from its own
        // arguments.
        params.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getSourcePlugin().getId());

        TypesSelectionFragment typesSelectionFragment = new TypesSelectionFragment();
        typesSelectionFragment.setArguments(params);
        return typesSelectionFragment;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows resume after super, each building its controller and adapter anew.
        placesGlobalView.onResume();
        scenesGlobalView.onResume();
        facesGlobalView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private SourcePlugin getSourcePlugin() {
        // Resolves the plugin from the controller's manager by the id in the arguments on every
        // call.
        return Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(getArguments().getInt("REFRESHABLE_PLUGIN_ID_PARAM"));
    }

    @Override
    public void onDetach() {
        // Rows release their cursor, layout listener and controller before the fragment itself
        // detaches.
        placesGlobalView.onDetach();
        scenesGlobalView.onDetach();
        facesGlobalView.onDetach();
        super.onDetach();
    }

    @Override
    public void handleLabelClick(Label label) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("_sourceId", getSourcePlugin().getId());
        params.put("_label", label.getId());
        // Opens the clicked label through the display manager.
        Controller.getInstance().getDisplayManager().showLabel(label,null);
    }

    @Override
    public boolean handleLabelLongClick(Label label) {
        // Returning false leaves long clicks unhandled.
        return false;
    }


    @NonNull
    protected View.OnClickListener getOnMoreButtonClickListener(String origin, boolean withMultiselect) {

        return view -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("EXTRA_REFRESHABLE_PLUGIN_ID", getSourcePlugin().getId());
            params.put("EXTRA_ORIGIN", origin);
            params.put("EXTRA_LABELS_SUPPORT_MULTISELECT", withMultiselect);
            {
                LinkedHashMap<String, Boolean> orderby = new LinkedHashMap<>();
                orderby.put("name", true);
                orderby.put("last_updated", false);
                params.put("EXTRA_ORDER_BY", JsonParserImpl.getNewInstance().toJson(orderby));
            }
            DisplayManager displayManager = Controller.getInstance().getDisplayManager();
            displayManager.showScreen(Controller.ScreenID.LABELS_SCREEN, params);
        };
    }
}
