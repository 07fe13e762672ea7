package app.base.util;

public class ScreenUtils {
}
