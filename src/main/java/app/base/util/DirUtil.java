package app.base.util;

public class DirUtil {
}
