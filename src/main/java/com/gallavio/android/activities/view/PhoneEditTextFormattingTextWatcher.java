/*
 * Extends the platform phone-number formatter. After each edit it reads a three-digit prefix from
 * the text and checks it against the server's country list on a background thread. Each edit marks
 * the previous check thread stale, and a stale thread's result is dropped before it reaches the
 * label. The same label also reports when the text passes the length limit. isCorrectNumber is a
 * separate synchronous check of the whole number's shape.
 */
package com.gallavio.android.activities.view;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneEditTextFormattingTextWatcher extends PhoneNumberFormattingTextWatcher {

    /**
     * Compared with the Editable's length, so the formatter's spaces and dashes count toward this
     * limit along with the digits.
     */
    private static final int MAX_DIGITS = 20;

    private final Configuration configuration;
    private final TextView countryCodeResultView;
    /**
     * Only the latest thread is kept, so the next edit can mark it stale. afterTextChanged is
     * synchronized, which serialises the swap.
     */
    private VerifyCountryCodeThread lastVerifyCountryCodeThread;

    public PhoneEditTextFormattingTextWatcher(Configuration configuration, TextView countryCodeResultView) {
        super();
        this.configuration =configuration;
        this.countryCodeResultView = countryCodeResultView;
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        // The superclass formats the number first, so the prefix is read from the reformatted
        // text.
        super.afterTextChanged(s);
        String countryCode = getCountryCodeFromString(s.toString());
        if (lastVerifyCountryCodeThread != null) {
            // Done even when the new text has no prefix, so an older check can no longer overwrite
            // the label.
            lastVerifyCountryCodeThread.stale = true;
        }
        if(!countryCode.isEmpty()) {
            VerifyCountryCodeThread verifyCountryCodeThread
                = new VerifyCountryCodeThread(countryCode, countryCodeResultView, new SapiHandler(configuration, configuration.getCredentialsProvider()));
            lastVerifyCountryCodeThread = verifyCountryCodeThread;
            verifyCountryCodeThread.start();
        }
        if (s.length() > MAX_DIGITS){
            // Deleting inside afterTextChanged triggers this method again. That second pass sees
            // at most MAX_DIGITS characters and does not trim. A check thread still running can
            // later replace this message.
            s.delete(MAX_DIGITS, s.length());
            countryCodeResultView.setText("Digits limit reached");
        }
    }

    /**
     * Example: "+(123) 456" matches "+(123)" in the first step, and the second step keeps "123".
     * "12 345" has no three digits at the start, so the result is the empty string.
     */
    public String getCountryCodeFromString (CharSequence phoneNumber){
        // Creates a pattern that checks if the text begins with an optional + and ( followed by three digits
        Pattern pattern = Pattern.compile("^\\+?\\(?\\d{3}\\)?");
        Matcher matcher = pattern.matcher(phoneNumber);
        String groupCountryCode;
        if(matcher.find()){
            groupCountryCode = matcher.group(0);
        } else {
            groupCountryCode = "";
        }
        // Search for the three digits in the previous match, if the match was a success.
        Pattern patternCountryCode = Pattern.compile("\\d{3}");
        Matcher countryCodeMatcher = patternCountryCode.matcher(groupCountryCode);
        String countryCode;
        if(countryCodeMatcher.find()){
            countryCode = countryCodeMatcher.group(0);
        } else {
             countryCode = "";
        }
        return countryCode;
    }

    /**
     * Example: "+(123) 456-7890" becomes "+(123)456-7890", its prefix is "123", and the full
     * pattern matches, so the result is true. "+123 45" fails because it needs at least seven
     * digits after the prefix.
     */
    public boolean isCorrectNumber(CharSequence phoneNumber){
        // First step is to take out the spaces.
        String noSpaces = phoneNumber.toString().replace(" ", "");
        String prefix = getCountryCodeFromString(noSpaces);
        if(!prefix.isEmpty()) { // If starts with prefix.
            // Here we check that the number is only formed by a mix of common symbols and digits
            Pattern patternNumber = Pattern.compile("\\+?\\(?\\d{3}\\)?\\d{3}-?\\d{4,10}$");
            Matcher numberMatcher = patternNumber.matcher(noSpaces);

            return numberMatcher.matches();
        }
        return false;
    }

    /**
     * Fetches the country list once and writes a valid, not valid or error message to the label.
     */
    public static class VerifyCountryCodeThread extends Thread{
        private final String countryCode;
        private final TextView label;
        private final SapiHandler sapiHandler;
        /**
         * Written by the watcher and read inside the runnable that showResult posts, so it is
         * volatile.
         */
        private volatile boolean stale;
        public VerifyCountryCodeThread(String countryCode, TextView label, SapiHandler sapiHandler){
            this.countryCode = countryCode;
            this.label = label;
            this.sapiHandler = sapiHandler;
        }

        /**
         * label.post runs on the UI thread. stale is checked when the runnable runs, not when it
         * is posted, so an edit in between still suppresses the result.
         */
        private void showResult(int resId) {
            label.post(() -> {
                if (!stale) {
                    label.setText(label.getContext().getResources().getString(resId));
                }
            });
        }

        @Override
        public void run() {
            try{
                // The response is expected to hold data.countries, an array of objects whose
                // phoneprefix strings are compared with the code.
                JSONObject response = sapiHandler.query("system/country", "get", null, null, null, "GET");
                if(!response.has("error")) {
                    JSONArray countries = response.getJSONObject("data").getJSONArray("countries");
                    for (int i = 0; i < countries.length(); i++) {
                        JSONObject element = countries.getJSONObject(i);
                        // This is an exact string match, so "123" matches only a phoneprefix of
                        // exactly "123".
                        if (countryCode.equals(element.getString("phoneprefix"))) {
                            // The label may only be changed on the UI thread
                            showResult(R.string.phone_edit_text_watcher_country_code_valid);
                            return;
                        }
                    }
                    // Reached only when the whole list was scanned without a match.
                    showResult(R.string.phone_edit_text_watcher_country_code_not_valid);
                } else {
                    showResult(R.string.phone_edit_text_watcher_country_code_verify_error);
                }
            } catch (Throwable t){
                Log.trace(t.getMessage());
                showResult(R.string.phone_edit_text_watcher_country_code_verify_error);
            }
        }
    }
}
