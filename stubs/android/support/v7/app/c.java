// Stand-in for the support library's AlertDialog, under its obfuscated name: the framework AlertDialog, with the
// obfuscated Builder `c.a` that the screens call.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {
    protected c(Context context) {
        super(context);
    }

    /** The Builder: collects the dialog's parts and builds it. */
    public static class a {
        private final Context context;
        private int title;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancel;

        public a(Context context) {
            this.context = context;
        }

        /** setTitle */
        public a a(int titleId) {
            title = titleId;
            return this;
        }

        /** setView */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** setPositiveButton(OK, listener) */
        public a a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        /** setNegativeButton(Cancel, listener) */
        public a b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        /** setMessage */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setOnCancelListener */
        public a a(DialogInterface.OnCancelListener listener) {
            cancel = listener;
            return this;
        }

        /** create */
        public c a() {
            c dialog = new c(context);
            if (title != 0) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            }
            dialog.setOnCancelListener(cancel);
            return dialog;
        }
    }
}
