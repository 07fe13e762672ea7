package app.base.util;

public class GeocodeUtil {
}
