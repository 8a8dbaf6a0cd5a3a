/*
 * Builds a title-less dialog that is cancelable only if getCancelable says so. In onStart it makes
 * the window background transparent and sizes the window by passing the screen's pixel size to
 * getWindowWidth and getWindowHeight, which give wrap-content by default.
 */
package silladus.basic;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Stand-in for silladus.basic's BaseDialogFragment (not served by any registry): a dialog that
 * sizes its window from the screen and takes its cancelable flag from the subclass.
 */
public class BaseDialogFragment extends DialogFragment {

    public BaseDialogFragment() {
        super();
    }

    public BaseDialogFragment(@LayoutRes int contentLayoutId) {
        super(contentLayoutId);
    }

    public int getWindowWidth(int screenWidth) {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public int getWindowHeight(int screenHeight) {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public boolean getCancelable() {
        return true;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(getCancelable());
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(getWindowWidth(metrics.widthPixels), getWindowHeight(metrics.heightPixels));
        }
    }
}
