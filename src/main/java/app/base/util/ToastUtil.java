package app.base.util;

public class ToastUtil {
}
