package com.zalvenia.security.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.jakewharton.rxbinding2.view.RxView;
import com.zalvenia.security.R;
import com.zalvenia.security.activities.MainActivity;
import com.zalvenia.security.databinding.VersionUpdateDialogBinding;

/**
 * Update prompt built from a version response. Text and buttons can be changed after construction,
 * so the same dialog also serves as a plain notice.
 */
public class VersionDialog extends Dialog {
    private final MainActivity.VersionResp resp;
    private VersionUpdateDialogBinding layout;

    public VersionDialog(Context context, MainActivity.VersionResp resp) {
        super(context);
        this.resp = resp;
        setupViewXML();
    }

    private void setupViewXML() {
        // requestWindowFeature must come before setContentView, because the platform rejects
        // window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        layout = DataBindingUtil.inflate(getLayoutInflater(), R.layout.version_update_dialog, null, false);
        setContentView(layout.getRoot());

        RxView.clicks(layout.cancel).subscribe(v -> dismiss());

        // Download only dismisses; it does not open resp.linkWeb.
        RxView.clicks(layout.download).subscribe(v -> dismiss());

        RxView.clicks(layout.website).subscribe(v -> {
            dismiss();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(resp.linkWeb));
            getContext().startActivity(i);
        });
        // resp.message is only the initial text; hideButtons overwrites it with the no-update
        // string.
        layout.text.setText(resp.message);
    }

    public void setMessage(CharSequence message) {
        layout.text.setText(message);
    }

    public void showButtons() {
        layout.cancel.setVisibility(View.VISIBLE);
        layout.website.setVisibility(View.VISIBLE);
        layout.download.setText(R.string.download);
    }

    /**
     * Leaves a single OK button, which still just dismisses the dialog.
     */
    public void hideButtons() {
        layout.cancel.setVisibility(View.GONE);
        layout.website.setVisibility(View.GONE);
        layout.download.setText(R.string.ok);
        layout.text.setText(R.string.no_update_needed);
    }
}
