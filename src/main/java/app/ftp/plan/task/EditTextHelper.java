package app.ftp.plan.task;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Reports a finished edit of each attached field to the listener: an IME action or the field
 * losing focus calls onEditAction with the field's id. release() detaches every field.
 */
public class EditTextHelper implements TextView.OnEditorActionListener, View.OnFocusChangeListener {
    private EditActionListener listener;
    private final ArrayList<EditText> fields = new ArrayList<>();

    public EditTextHelper(EditActionListener listener) {
        this.listener = listener;
    }

    public void attach(EditText edit) {
        edit.setOnEditorActionListener(this);
        edit.setOnFocusChangeListener(this);
        fields.add(edit);
    }

    public void release() {
        for (EditText edit : fields) {
            edit.setOnEditorActionListener(null);
            edit.setOnFocusChangeListener(null);
        }
        fields.clear();
        listener = null;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (listener != null) {
            listener.onEditAction(view.getId());
        }
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus && listener != null) {
            listener.onEditAction(view.getId());
        }
    }
}
