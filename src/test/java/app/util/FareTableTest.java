package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FareTableTest {

	@Test
	public void channelNumbersGiveDownlinkFrequencyAndBandAtBandEdges() {
		// LTE (36.101): first and last EARFCN of bands 1, 3 and 41, a TDD band 40 channel, band 66
		assertEquals(2110.0f, FareTable.priceOf(0), 0.001f);
		assertEquals(1, FareTable.zoneOf(599));
		assertEquals(1805.0f, FareTable.priceOf(1200), 0.001f);
		assertEquals(1879.9f, FareTable.priceOf(1949), 0.001f);
		assertEquals(3, FareTable.zoneOf(1949));
		assertEquals(4, FareTable.zoneOf(1950));
		assertEquals(2689.9f, FareTable.priceOf(41589), 0.001f);
		assertEquals(41, FareTable.zoneOf(39650));
		assertEquals(2350.0f, FareTable.priceOf(39150), 0.001f);
		assertEquals(2110.0f, FareTable.priceOf(66436), 0.001f);
		assertEquals(66, FareTable.zoneOf(66436));
		// outside every band
		assertEquals(0, FareTable.zoneOf(Integer.MAX_VALUE));
		assertEquals(0.0f, FareTable.priceOf(10400), 0.001f);

		// NR (38.104): the three raster ranges, n78 inside n77, n79, n41, n28 and mmWave n258
		assertEquals(2999.995, FareTable.chargeOf(599999), 0.0001);
		assertEquals(3000.0, FareTable.chargeOf(600000), 0.0001);
		assertEquals(24250.08, FareTable.chargeOf(2016667), 0.0001);
		assertEquals(78, FareTable.codeOf(620000));
		assertEquals(78, FareTable.codeOf(653333));
		assertEquals(77, FareTable.codeOf(653334));
		assertEquals(79, FareTable.codeOf(723334));
		assertEquals(41, FareTable.codeOf(504990));
		assertEquals(28, FareTable.codeOf(154810));
		assertEquals(258, FareTable.codeOf(2016667));
		assertEquals(0, FareTable.codeOf(Integer.MAX_VALUE));
	}
}
