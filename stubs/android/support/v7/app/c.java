// A small stand-in for the Android support library's alert dialog (its obfuscated name c, builder c.a),
// written for this project: the builder makes a framework AlertDialog from what was set.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    // What the dialog will show. The callers set a, f, l and n directly.
    public static class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        CharSequence message;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;
        View view;

        Params(Context context) {
            a = context;
        }
    }

    public static class a {

        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        // The message.
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        // The OK button and its listener.
        public a a(DialogInterface.OnClickListener positiveListener) {
            a.positiveListener = positiveListener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener cancelListener) {
            a.cancelListener = cancelListener;
            return this;
        }

        // The dialog's content view.
        public a a(View view) {
            a.view = view;
            return this;
        }

        // Creates the dialog: title, message, view, OK, the negative button when its text is set.
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a);
            builder.setTitle(a.f);
            builder.setMessage(a.message);
            builder.setView(a.view);
            if (a.positiveListener != null) {
                builder.setPositiveButton(android.R.string.ok, a.positiveListener);
            }
            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }
            builder.setOnCancelListener(a.cancelListener);
            return builder.create();
        }
    }
}
