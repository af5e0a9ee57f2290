/*
 * Builds an AlertDialog with one EditText per key and hint pair, kept in insertion order, and
 * hands the trimmed texts, keyed by their request keys, to the confirm listener. The positive
 * button's handler is replaced after show, because the builder's default closes the dialog on any
 * click; the listener or a later dismiss closes it instead. Call show before dismiss, since
 * dismiss acts on the dialog that show creates.
 */
package com.ct108.sdk.identity.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The small form that the user dialogs share: a title, a message, a text field for each key and
 * hint, and a confirm button that hands on the fields' values to the listener, if any, once none
 * of them is empty.
 */
public class FormDialog {
    public interface OnConfirmListener {
        void onConfirm(FormDialog form, Map<String, Object> values);
    }

    private Context context;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private OnConfirmListener listener;
    /**
     * LinkedHashMap keeps the fields in the order given, so confirm checks and reports the first
     * empty one as it appears on screen.
     */
    private Map<String, EditText> fields = new LinkedHashMap<String, EditText>();

    public FormDialog(Context context, String title, String message, OnConfirmListener listener, String... keysAndHints) {
        this.context = context;
        this.listener = listener;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Reads pairs two at a time, so keysAndHints must hold an even count.
        for (int i = 0; i < keysAndHints.length; i += 2) {
            EditText field = new EditText(context);
            field.setHint(keysAndHints[i + 1]);
            // Any key ending in Password, such as OldPassword, gets masked input.
            if (keysAndHints[i].endsWith("Password")) {
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            layout.addView(field);
            fields.put(keysAndHints[i], field);
        }
        // The positive button starts with no listener; show attaches the checking one.
        builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(layout)
                .setPositiveButton("确定", null);
    }

    public FormDialog setNeutralButton(String text, DialogInterface.OnClickListener onClick) {
        builder.setNeutralButton(text, onClick);
        return this;
    }

    public FormDialog show() {
        dialog = builder.show();
        // Without a listener, the positive button keeps the builder's default of just closing the
        // dialog.
        if (listener != null) {
            // set after show, so that a form with an empty field stays open
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm();
                }
            });
        }
        return this;
    }

    public void dismiss() {
        // dialog is null until show has run.
        dialog.dismiss();
    }

    public Context getContext() {
        return context;
    }

    private void confirm() {
        Map<String, Object> values = new HashMap<String, Object>();
        for (Map.Entry<String, EditText> field : fields.entrySet()) {
            // Trimmed, so a field of only spaces counts as empty.
            String text = field.getValue().getText().toString().trim();
            if (text.length() == 0) {
                // Stops at the first empty field and leaves the dialog open; a form with no fields
                // passes straight to the listener.
                Ct108Toast.makeText(context, "请输入" + field.getValue().getHint(), Toast.LENGTH_SHORT).show();
                return;
            }
            // Every value is a trimmed string, even for fields like Sex.
            values.put(field.getKey(), text);
        }
        listener.onConfirm(this, values);
    }
}
