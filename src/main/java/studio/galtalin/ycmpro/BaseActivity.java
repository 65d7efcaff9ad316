/*
 * Base activity that gives each subclass a tag holding its runtime class's simple name. It also
 * gives one lazily built progress dialog, which showProgress opens and hideProgress dismisses.
 */
package studio.galtalin.ycmpro;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    protected String tag;
    private ProgressDialog progressDialog;

    public BaseActivity() {
        // getClass() returns the subclass here, so a VideoDetailsActivity gets the tag
        // VideoDetailsActivity.
        tag = this.getClass().getSimpleName();
    }

    /**
     * The message and cancelable flag are applied only when the dialog is first built. Later calls
     * reuse it unchanged and just show it again if it is hidden.
     */
    public void showProgress(String msg, boolean isCancelable) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.AppTheme_CustomDialog);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(isCancelable);
        }
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
