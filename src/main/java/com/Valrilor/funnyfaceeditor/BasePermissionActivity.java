/*
 * Lets activities request a single runtime permission, first explaining why when the platform says
 * a rationale should be shown. requestPermission picks between asking directly and asking through
 * a dialog. showRationaleDialog builds that dialog and stores it in a field, so onStop can dismiss
 * it if it is still showing.
 */
package com.Valrilor.funnyfaceeditor;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

public class BasePermissionActivity extends AppCompatActivity {
    /**
     * Only the most recently shown dialog is kept, because each showRationaleDialog call
     * overwrites this field.
     */
    private AlertDialog rationaleDialog;

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing on stop keeps the dialog from staying attached once the activity is no longer
        // visible.
        if (rationaleDialog != null && rationaleDialog.isShowing()) {
            rationaleDialog.dismiss();
        }
    }

    protected void requestPermission(final String permission, String rationale,
                                     final int requestCode) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // With this branch, the permission is requested only when OK is tapped, while Cancel
            // has a null listener and simply closes the dialog.
            showRationaleDialog(getString(R.string.permission_title_rationale),
                    rationale,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(
                                    BasePermissionActivity.this,
                                    new String[] {
                                        permission
                                    }, requestCode);
                        }
                    }, getString(R.string.label_ok), null,
                    getString(R.string.label_cancel));
        } else {
            ActivityCompat.requestPermissions(this, new String[] {
                permission
            }, requestCode);
        }
    }

    protected void showRationaleDialog(String title, String message,
                                       DialogInterface.OnClickListener onPositiveButtonClickListener, String positiveText,
                                       DialogInterface.OnClickListener onNegativeButtonClickListener, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, onPositiveButtonClickListener);
        builder.setNegativeButton(negativeText, onNegativeButtonClickListener);

        // show() both creates and displays the dialog, returning the instance that onStop later
        // checks.
        rationaleDialog = builder.show();
    }
}
