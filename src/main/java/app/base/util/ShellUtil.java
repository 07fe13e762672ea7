package app.base.util;

public class ShellUtil {
}
