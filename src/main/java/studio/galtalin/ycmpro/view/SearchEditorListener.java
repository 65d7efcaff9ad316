/*
 * Turns the keyboard's search action into a SearchCallback.submitSearch call carrying the trimmed
 * text.
 */
package studio.galtalin.ycmpro.view;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Submits the trimmed text when the keyboard's search action is pressed; blank text is ignored.
 */
public class SearchEditorListener implements TextView.OnEditorActionListener {

    public interface SearchCallback {
        void submitSearch(String query);
    }

    private SearchCallback callback;

    public SearchEditorListener(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String query = v.getText().toString().trim();
            if (!query.isEmpty()) {
                callback.submitSearch(query);
            }
            // The search action counts as handled even for blank text, so nothing else acts on it;
            // any other action returns false and is left to the TextView.
            return true;
        }
        return false;
    }
}
