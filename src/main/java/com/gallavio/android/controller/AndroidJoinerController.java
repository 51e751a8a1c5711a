/*
 * Binds the joiner widget's state to Android views. Each update hook reads a field inherited from
 * JoinerController (progress, messageType, visible, text) and applies it to views looked up by id
 * under the wrapped view. askQuestion rebuilds the button container with a negative and a positive
 * button wired to the given tasks, then shows the widget.
 */
package com.gallavio.android.controller;

import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.JoinerController;

public abstract class AndroidJoinerController extends JoinerController {

    /**
     * Root under which every widget id is looked up; it is set once by the package-private
     * constructor.
     */
    private View view;

    AndroidJoinerController(View view) {
        this.view = view;
    }

    @Override
    protected void updateProgress() {
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.familyjoinerwidget_progress);

        // Spinner and content are exclusive. INVISIBLE rather than GONE keeps the buttons and
        // image/text area occupying their space, so the widget does not change size while loading.
        if(progress) {
            progressBar.setVisibility(View.VISIBLE);
            view.findViewById(R.id.familyjoinerwidget_button_container).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.familyjoinerwidget_imageandtextlayout).setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.familyjoinerwidget_button_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.familyjoinerwidget_imageandtextlayout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateSuccess() {
        ImageView icon = (ImageView) view.findViewById(R.id.familyjoinerwidget_icon);

        // GENERIC and any other value hide the icon with GONE, so it takes no space.
        switch (messageType) {
            case SUCCESS:
                icon.setImageResource(R.drawable.ic_success);
                icon.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                icon.setImageResource(R.drawable.ic_error);
                icon.setVisibility(View.VISIBLE);
                break;
            case GENERIC:
            default:
                icon.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void updateVisibility() {
        View v = view.findViewById(R.id.familyjoinerwidget);
        // If the view has no widget with this id, the update is skipped; updateText below does the
        // same for its text view.
        if (v != null) {
            if (visible) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void updateText() {
        TextView v = (TextView) view.findViewById(R.id.txt_familyjoiner);
        if (v != null) {
            v.setText(text);
        }
    }

    @Override
    protected void askQuestion(String question, String positiveText, String negativeText, Runnable acceptTask, Runnable refuseTask) {
        ViewGroup container = (ViewGroup)view.findViewById(R.id.familyjoinerwidget_button_container);

        // Clearing first prevents buttons piling up when a question is asked again.
        removeAllButtons();

        setText(question);
        setMessageType(JoinerController.MessageType.GENERIC);

        // The negative button is added before the positive one, so it comes first in the
        // container.
        Button negativeButton = addButtonToView(container, negativeText);
        negativeButton.setOnClickListener((v) -> refuseTask.run());

        Button positiveButton = addButtonToView(container, positiveText);
        positiveButton.setOnClickListener((v) -> acceptTask.run());

        setVisible(true);
    }

    /**
     * Creates a new button with the container's context and appends it at the end of the
     * container.
     */
    protected Button addButtonToView(ViewGroup container, String text) {
        AppCompatButton b = new AppCompatButton(container.getContext());
        b.setText(text);
        container.addView(b);
        return b;
    }

    protected void removeAllButtons() {
        ViewGroup container = (ViewGroup) view.findViewById(R.id.familyjoinerwidget_button_container);
        container.removeAllViews();
    }
}
