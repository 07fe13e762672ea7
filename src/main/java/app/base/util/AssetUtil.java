package app.base.util;

public class AssetUtil {
}
