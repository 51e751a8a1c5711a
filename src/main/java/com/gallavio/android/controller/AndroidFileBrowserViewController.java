/*
 * Connects the shared file-browser controller to an Android list. A FileAdapter holds the current
 * folder's children and renders directory and file rows, and clicks on a row go back to
 * onFileSelected. A reload works out the children on a background thread while a progress dialog
 * is shown, then gives the new list to the adapter on the UI thread. A refresh only redraws the
 * rows already held. The adapter's list starts empty and is what getCurrentParentFolderChildren
 * returns. Subclasses can use asyncListViewReloadCompleted to act once a reload's list is in
 * place.
 */
package com.gallavio.android.controller;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileBrowserViewController;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AndroidFileBrowserViewController extends FileBrowserViewController implements AdapterView.OnItemClickListener {
    private static final String TAG_LOG = AndroidFileBrowserViewController.class.getSimpleName();

    protected AndroidFileBrowserView androidFileBrowserView;

    protected FileAdapter listAdapter;

    public AndroidFileBrowserViewController(AndroidFileBrowserView androidFileBrowserView, Controller controller) {
        super(androidFileBrowserView, controller);

        this.androidFileBrowserView = androidFileBrowserView;
        // The adapter is built and attached once here, so later refreshes and reloads reuse this
        // instance and only swap the list it holds.
        this.listAdapter = new FileAdapter(androidFileBrowserView.getActivity().getLayoutInflater());
        this.androidFileBrowserView.setListAdapter(listAdapter);
    }

    @Override
    protected void refreshListView() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Refreshing files list view");
        }
        // listAdapter stays null until the constructor body runs, so any call made during
        // super(...) has to be skipped here.
        if (listAdapter != null) {
            // Rows are bound again from the same list, so selection marks read through
            // isFileSelected are redrawn without scanning the folder again.
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void reloadListView() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Reloading files list view");
        }
        // Each reload gets a new task because an AsyncTask instance can execute only once. If
        // reloads overlap, each one shows and dismisses its own dialog, and the one that finishes
        // last sets the list.
        new ReloadListViewAsyncTask().execute(new Void[0]);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (listAdapter != null) {
            // The click position indexes straight into the adapter's list, the same list the row
            // was drawn from.
            onFileSelected(listAdapter.getItem(position));
        }
    }

    protected Screen getContainerScreen() {
        return (Screen) androidFileBrowserView.getContainerUiScreen();
    }

    @Override
    protected List<File> getCurrentParentFolderChildren() {
        // Returns the adapter's list reference itself, so callers see whatever list the last
        // setItems installed.
        return listAdapter.getItems();
    }

    /**
     * Empty hook, called on the UI thread after the reloaded list has been given to the adapter.
     */
    protected void asyncListViewReloadCompleted() {
    }

    private class ReloadListViewAsyncTask extends AsyncTask<Void, Void, List<File>> {
        /**
         * -1 means no dialog id is held, and onPostExecute dismisses a dialog only when another id
         * was returned.
         */
        private int progressDialogId = -1;

        @Override
        protected void onPreExecute() {
            String message = localization.getLanguage("loading_string");
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is showing
            // before the folder scan starts.
            progressDialogId = displayManager.showProgressDialog(getContainerScreen(), message);
        }

        @Override
        protected List<File> doInBackground(Void... params) {
            // Runs on a worker thread, so computeCurrentParentFolderChildren must not touch views.
            // Its result is handed to onPostExecute.
            return computeCurrentParentFolderChildren();
        }

        @Override
        protected void onPostExecute(List<File> result) {
            if (progressDialogId != -1) {
                displayManager.dismissProgressDialog(getContainerScreen(), progressDialogId);
            }
            // setItems also notifies the list, so the new children appear before the completion
            // hook runs.
            listAdapter.setItems(result);
            asyncListViewReloadCompleted();
        }
    }

    protected class FileAdapter extends BaseAdapter {
        /**
         * With two view types, the list recycles directory rows only as directory rows and file
         * rows only as file rows. getView depends on this when it reuses convertView's holder
         * without checking which layout it came from.
         */
        private final int VIEW_TYPES_COUNT = 2;
        private final int VIEW_TYPE_DIRECTORY = 0;
        private final int VIEW_TYPE_FILE = 1;

        private LayoutInflater inflater;

        private List<File> files;

        public FileAdapter(LayoutInflater layoutInflater) {
            this.inflater = layoutInflater;
            this.files = new ArrayList<File>();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public File getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids change whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final File file = getItem(position);
            final ViewHolder holder;
            // A row is inflated and its holder stored in the tag only when no recycled row is
            // given. Later binds reuse the holder and skip the findViewById lookups.
            if (convertView == null) {
                if (file.isDirectory()) {
                    convertView = inflater.inflate(R.layout.vwfilebrowseritem_directory, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.vwfilebrowseritem_file, parent, false);
                }
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            if (file.isDirectory()) {
                bindDirectory(file, holder);
            } else {
                bindFile(file, holder);
            }
            return convertView;
        }

        private void bindFile(final File file, final ViewHolder holder) {
            holder.nameView.setText(computeFileName(file));

            String fileExtension = "";
            // The extension is the text after the last dot, with its case kept. For example
            // "photo.JPG" gives "JPG", "a.tar.gz" gives "gz", and "README" keeps "".
            int sep = file.getName().lastIndexOf('.');
            if (sep >= 0) {
                fileExtension = file.getName().substring(sep + 1);
            }

            Box icon = customization.getFilePreviewIcon(fileExtension);
            if (icon != null) {
                final Resources resources = androidFileBrowserView.getResources();

                final int colorRes = controller.getCustomization().getFileThumbnailIconColor(fileExtension);
                final int colorInt = ResourcesCompat.getColor(resources, colorRes, null);
                final int tint = getThumbnailIconTint(resources);
                // The preview icon box carries a drawable resource id, which is unboxed here.
                final int resourceId = (Integer) icon.getContent();

                // The row background is expected to be a LayerDrawable with layers
                // file_color_indicator and file_thumbnail_icon.
                final LayerDrawable ld = (LayerDrawable) holder.iconView.getBackground();

                // SRC_IN keeps the indicator layer's shape and replaces its colour with the one
                // chosen for this extension.
                ld.findDrawableByLayerId(R.id.file_color_indicator).setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);

                final BitmapDrawable newDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(resources, resourceId, null);
                newDrawable.setGravity(Gravity.CENTER);
                // The icon bitmap is centred and its pixels recoloured with the thumbnail stroke
                // colour.
                newDrawable.setColorFilter(tint, PorterDuff.Mode.SRC_IN);

                boolean works = ld.setDrawableByLayerId(R.id.file_thumbnail_icon, newDrawable);
                // When the layer swap reports failure, the same LayerDrawable is applied again as
                // the background: setBackground on API 16 and later, setBackgroundDrawable before
                // that.
                if (!works) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.iconView.setBackground(ld);
                    } else {
                        holder.iconView.setBackgroundDrawable(ld);
                    }
                }
            }

            // Both selection views are set on every bind because a recycled row may still show the
            // previous file's state.
            if (!isFileSelected(file)) {
                holder.selectedView.setVisibility(View.GONE);
                holder.checkmarkView.setVisibility(View.GONE);
            } else {
                holder.selectedView.setVisibility(View.VISIBLE);
                holder.checkmarkView.setVisibility(View.VISIBLE);
            }
        }

        private void bindDirectory(final File file, final ViewHolder holder) {
            // Directory rows only show a name; they get no icon or selection state.
            holder.nameView.setText(computeFileName(file));
        }

        private int getThumbnailIconTint(Resources res) {
            return ResourcesCompat.getColor(res, R.color.file_thumbnail_stroke, null);
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPES_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            final File file = getItem(position);
            // This must give the same directory/file split that getView uses to choose a layout.
            return file.isDirectory() ? VIEW_TYPE_DIRECTORY : VIEW_TYPE_FILE;
        }

        public void setItems(List<File> files) {
            // Keeps the given list itself, not a copy, and then asks the list view to redraw.
            this.files = files;
            notifyDataSetChanged();
        }

        public List<File> getItems() {
            return files;
        }

        private class ViewHolder {
            TextView nameView;
            ImageView iconView;
            View selectedView;
            ImageView checkmarkView;

            ViewHolder(View row) {
                nameView = (TextView) row.findViewById(R.id.file_name);
                iconView = (ImageView) row.findViewById(R.id.file_icon);
                selectedView = row.findViewById(R.id.file_selected);
                checkmarkView = (ImageView) row.findViewById(R.id.file_checkmark);
            }
        }
    }
}
