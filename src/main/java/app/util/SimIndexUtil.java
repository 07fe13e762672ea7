package app.util;

public class SimIndexUtil {
}
