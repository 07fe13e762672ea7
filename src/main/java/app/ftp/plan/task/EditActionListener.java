package app.ftp.plan.task;

/**
 * Told by EditTextHelper when the edit of an attached field is done.
 */
public interface EditActionListener {
    void onEditAction(int viewId);
}
