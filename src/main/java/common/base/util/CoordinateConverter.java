package common.base.util;

public class CoordinateConverter {
}
