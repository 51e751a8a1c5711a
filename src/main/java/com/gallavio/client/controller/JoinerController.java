/*
 * Holds the state of a join prompt (text, message type, visibility, progress, button labels) and
 * pushes each change to a view through abstract hooks. A join either shows a question whose
 * answers run the subclass's accept or refuse task, or runs the accept task at once.
 */
package com.gallavio.client.controller;

import com.gallavio.util.StringUtil;

public abstract class JoinerController {

	public static enum MessageType { GENERIC, SUCCESS, ERROR };

        protected String text;
	protected MessageType messageType = MessageType.GENERIC;	
	protected boolean visible, progress;
	protected String positiveText, negativeText;

        protected JoinerController() {}

	/**
	 * Each state setter, apart from the button labels, redraws the whole view immediately.
	 */
	protected void setText(String text) {
		this.text = text;
		updateView();
	}

        protected void setMessageType(MessageType messageType) {
                this.messageType = messageType;
                updateView();
        }

	public void setVisible(boolean visible) {
		this.visible = visible;
		updateView();
	}

	protected void setProgress(boolean progress) {
		this.progress = progress;
		updateView();
	}

        /**
         * Labels are only read when askQuestion is called, so no redraw is needed.
         */
        protected void setNegativeText(String negativeText) {
                this.negativeText = negativeText;
        }

        protected void setPositiveText(String positiveText) {
                this.positiveText = positiveText;
        }

	/**
	 * All four hooks run on every change, in this order, whichever field changed.
	 */
	protected void updateView() {
		updateText();
		updateVisibility();
		updateSuccess();
		updateProgress();
	}

        public void handleJoinWithQuestion(String url) {
                // A null or empty url hides the prompt instead of asking.
                if (StringUtil.isNullOrEmpty(url)) {
                        setVisible(false);
                } else {
                        Runnable acceptTask = getAcceptTask(url);
                        Runnable refuseTask = getRefuseTask();
                        askQuestion(text, positiveText, negativeText, acceptTask, refuseTask);
                }
        }

        public void handleJoinImmediately(String token) {
                // Runs on the calling thread with no prompt shown.
                Runnable acceptTask = getAcceptTask(token);
                acceptTask.run();
	}

	protected abstract void updateText();
	protected abstract void updateVisibility();
	protected abstract void updateSuccess();
	protected abstract void updateProgress();
        protected abstract void askQuestion(String text, String positiveText, String negativeText, Runnable acceptTask, Runnable refuseTask);
        protected abstract Runnable getAcceptTask(String token);
        protected abstract Runnable getRefuseTask();
}
