package app.base.util;

public class AppLog {
}
