/*
 * Fragment version of the same tag and single progress dialog helpers.
 */
package studio.galtalin.ycmpro;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    protected String tag;
    private ProgressDialog progressDialog;


    public BaseFragment() {

        tag = this.getClass().getSimpleName();
    }


    public void showProgress(String msg, boolean isCancelable) {
        if (progressDialog == null) {
            // The dialog is built from getContext(), which is null while the fragment is detached,
            // so call this only while attached.
            progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_CustomDialog);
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
}
