package common.base.util;

/**
 * Turns GCJ-02 coordinates (the offset grid used by maps in mainland China) back into WGS-84.
 * Outside China both grids are the same.
 */
public class CoordinateConverter {
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	/**
	 * GCJ-02 to WGS-84; index 0 is latitude and index 1 longitude. The WGS-84 point is searched
	 * for until its own offset lands on the given point (well under a metre).
	 */
	public static double[] convert(double lat, double lon) {
		double wgsLat = lat, wgsLon = lon;
		for (int i = 0; i < 10; i++) {
			double[] d = offset(wgsLat, wgsLon);
			wgsLat = lat - d[0];
			wgsLon = lon - d[1];
		}
		return new double[]{wgsLat, wgsLon};
	}

	// The GCJ-02 shift (lat, lon) at a WGS-84 point; the BD SDK stand-in applies it to its fixes
	public static double[] offset(double lat, double lon) {
		if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return new double[]{0, 0};
		}
		double x = lon - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[]{dLat, dLon};
	}
}
