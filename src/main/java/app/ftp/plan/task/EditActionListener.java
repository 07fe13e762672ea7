package app.ftp.plan.task;

public interface EditActionListener {
}
