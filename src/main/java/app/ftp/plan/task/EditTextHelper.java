package app.ftp.plan.task;

public class EditTextHelper {
}
