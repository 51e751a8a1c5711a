/*
 * Renders the free-up-space screen as an ExpandPhoneWidget driven by an ExpandPhoneUIController,
 * which the constructor creates and hands this fragment to. The clear and start buttons and each
 * onResume go to the controller. The controller calls back through the widget methods to show or
 * hide layouts, set texts, and launch background work. That work runs as AsyncTasks, on a static
 * ClearableSerializedExecutor shared by all instances when one exists, and clearTasks is called on
 * it before each submission. Most setters post their view change to the UI thread and do nothing
 * when the fragment view does not exist yet.
 */
package com.gallavio.android.activities;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExpandPhoneUIController;
import com.gallavio.client.controller.SpaceSaverInfo;
import com.gallavio.client.ui.ExpandPhoneWidget;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.ClearableSerializedExecutor;
import com.gallavio.util.Log;

public class ExpandPhoneFragment extends BasicFragment implements ExpandPhoneWidget {

    private static final String TAG_LOG = ExpandPhoneFragment.class.getSimpleName();

    /**
     * Static, so shared by every instance; each constructor replaces it on API 11 and above, and
     * below that it stays null and tasks fall back to AsyncTask.execute().
     */
    private static ClearableSerializedExecutor serializedExecutor = null;

    /**
     * Created once in the constructor and never replaced; the activity reaches it through
     * getExpandPhoneController.
     */
    private ExpandPhoneUIController expandPhoneController;
    
    
    /**
     * Used from android context
     * 
     * @return the controller of this screen
     */
    public ExpandPhoneUIController getExpandPhoneController() {
        return expandPhoneController;
    }
    
    
    public ExpandPhoneFragment() {
        super();
        // init the serialized executor, AsyncTask.THREAD_POOL_EXECUTOR is available from Honeycomb (API 11) onwards
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            serializedExecutor = new ClearableSerializedExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // The controller gets this widget before any view exists, which is why the view setters
        // guard against getView() returning null.
        expandPhoneController = new ExpandPhoneUIController(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fraexpandphone, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A new view is inflated on every onCreateView, so the listeners are attached again each
        // time.
        injectClickListenerOnButtons(view);
    }


    /**
     * Assign method to corresponding buttons click listeners
     * 
     * @param view
     */
    private void injectClickListenerOnButtons(View view) {
        // Either button may be absent from the inflated layout; the null checks skip wiring it
        // instead of failing.
        View v = view.findViewById(R.id.expandphone_clear_button);
        if (v != null) {
            v.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    askQuestion();
                }
            });
        }
        v = view.findViewById(R.id.expandphone_welcome_start_btn);
        if (v != null) {
            v.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onStartPressed();
                }
            });
        }
    }

    /**
     * Start flow triggered
     */
    private void onStartPressed() {
        // On Start button pressed
        expandPhoneController.startFlow();    
        // Report start event to Monitor
        notifyStartFlow();
    }
    
    
    /**
     * Reports the start of the flow to the monitor
     */
    private void notifyStartFlow() {    
        // reporting Activity to the Monitor
        String freeUpStorageCalculating = Controller.getInstance().getLocalization().getLanguage("monitor_tag_activity_free_up_storage_calculating");
                
        // getScreen casts the host activity, so this needs the fragment to be attached when the
        // start button is pressed.
        Controller.getInstance().getMonitor().onActivityResumed(getScreen(), freeUpStorageCalculating, null);
    }
    
    

    private void askQuestion() {
        // The clear button only asks the controller for a popup; whatever happens after that is up
        // to the controller.
        expandPhoneController.displayClearSpacePopup();
    }   

    @Override
    public void onResume() {
        // onUiReady is called on every resume, not just the first, so the controller is told each
        // time the screen comes back.
        super.onResume();
        Log.trace(TAG_LOG, "onresume called");
        // when onResume is called we may want to alert the controller that this view is ready.
        expandPhoneController.onUiReady();
    }

    @SuppressLint("NewApi")
    private void updateClearableSpace() {
        // The order is onPreComputeFreeableSpace on the UI thread, then computeSpaceSaverInfo on a
        // worker thread, then on the UI thread onReceiveSpaceSaverInfo before
        // onPostComputeFreeableSpace.
        AsyncTask<Object, Void, SpaceSaverInfo> t = new AsyncTask<Object, Void, SpaceSaverInfo>() {
            @Override
            protected void onPreExecute() {
                expandPhoneController.onPreComputeFreeableSpace();
            }

            @Override
            protected SpaceSaverInfo doInBackground(Object... params) {
                return expandPhoneController.computeSpaceSaverInfo();
            }

            @Override
            protected void onPostExecute(SpaceSaverInfo spaceSaverInfo) {
                expandPhoneController.onReceiveSpaceSaverInfo(spaceSaverInfo);
                expandPhoneController.onPostComputeFreeableSpace();
            }
        };
        // This executor is also used by launchCheckIfSyncIsNeededTask, and clearTasks runs on it
        // before each submission; when it is null (below API 11) execute() uses the platform
        // default.
        if (serializedExecutor != null) {
            serializedExecutor.clearTasks();
            t.executeOnExecutor(serializedExecutor);
        } else {
            t.execute();
        }
    }

    @Override
    public void setSpaceComputedVisible(boolean visible) {
        setViewVisible(R.id.expandphone_clear_layout, visible);
    }

    @Override
    public void setCleanupButtonVisible(boolean visible) {
        setViewVisible(R.id.expandphone_clear_button, visible);
    }

    @Override
    public void launchUpdateSpaceTask() {
        updateClearableSpace();
    }

    /**
     * NewApi is suppressed for executeOnExecutor (API 11), which is only reached when
     * serializedExecutor is non-null, and that happens only on API 11 and above.
     */
    @SuppressLint("NewApi")
    @Override
    public void launchCheckIfSyncIsNeededTask() {
        // The result of checkAndPerformSync is discarded; there is no post-execute step.
        AsyncTask<Object, Void, Object> t = new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                return expandPhoneController.checkAndPerformSync();
            }
            
        };
        if (serializedExecutor != null) {
            serializedExecutor.clearTasks();
            t.executeOnExecutor(serializedExecutor);
        } else {
            t.execute();
        }   
    }

    @Override
    public void setExpandPhoneAlertCheckbox(boolean checked) {
        // Precondition: called on the UI thread after the view is created, since it touches the
        // view directly instead of posting.
        View v = getView().findViewById(R.id.expandphone_alert_checkbox);
        // The call does nothing when the id is missing from the layout or is not a CheckBox.
        if (v != null && v instanceof CheckBox) {
            CheckBox cb = (CheckBox) v; 
            cb.setChecked(checked);
        }
    }


    @Override
    public Screen getScreen() {
        // The host activity must implement Screen (ExpandPhoneActivity does); getActivity() gives
        // null once the fragment is detached.
        return (Screen) getActivity();
    }


    @Override
    public void setWelcomeScreenMessage(String message) {
        final View view = getView();
        if (view != null) {
            // A final copy is needed so the anonymous Runnable can capture the message.
            final String finalMessage = message;
            // runOnUiThread runs at once on the UI thread and posts otherwise, so the controller
            // may call this from a background task.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView txt = (TextView) view.findViewById(R.id.expandphone_welcome_message_txt);
                    txt.setText(finalMessage);
                }
            });
        }
    }


    @Override
    public void setCleanupPerformedVisible(boolean visible) {
        setViewVisible(R.id.expandphone_cleanup_performed_layout, visible);
    }


    @Override
    public void setWelcomeScreenVisible(boolean visible) {
        setViewVisible(R.id.expandphone_welcome_layout, visible);
    }


    @Override
    public void setProgressVisible(boolean visible) {
        setViewVisible(R.id.expandphone_progress_layout, visible);
        
    }


    @Override
    public void setProgressMessage(final String message) {
        final View view = getView();
        if (view != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView txt = (TextView) view.findViewById(R.id.expandphone_progress_txt);
                    txt.setText(message);
                }
            });
        }
    }


    /**
     * Shared by the visibility setters; GONE rather than INVISIBLE, so a hidden section also gives
     * up its layout space.
     */
    private void setViewVisible(int id, final boolean visible) {
        View v = null;
        // The fragment view may not be available yet
        if (getView() != null) {
            // The lookup happens on the caller's thread; only the setVisibility call is posted to
            // the UI thread.
            v = getView().findViewById(id);
            if (v != null) {
                final View theView = v;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        theView.setVisibility((visible)?View.VISIBLE:View.GONE);    
                    }
                }); 
            }
        }
    }


    @Override
    public void setFreeableSpaceMessage(final String freeableSpaceMessage) {
        if (getView() != null) {
            // The TextView is found up front and captured by the Runnable, which then only sets
            // the text.
            final TextView t = (TextView)getView().findViewById(R.id.expandphone_clear_txt);
            if (t != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        t.setText(freeableSpaceMessage);        
                    }
                });
            }
        }
    }


    @Override
    public void setCleanupPerformedMessage(final String message) {
        if (getView() != null) {
            final TextView t = (TextView)getView().findViewById(R.id.expandphone_cleanup_performed_txt);
            if (t != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        t.setText(message);        
                    }
                });
            }
        }
    }

    
    /* (non-Javadoc)
     * @see com.gallavio.client.ui.ExpandPhoneWidget#closeScreen()
     */
    @Override
    public void closeScreen() {
        // Finishes the host activity, which needs the fragment to still be attached.
        getActivity().finish();
    }

}
