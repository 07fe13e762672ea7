package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArfcnTableTest {

	@Test
	public void channelNumbersGiveDownlinkFrequencyAndBandAtBandEdges() {
		// LTE (36.101): first and last EARFCN of bands 1, 3 and 41, a TDD band 40 channel, band 66
		assertEquals(2110.0f, ArfcnTable.lteFrequencyOf(0), 0.001f);
		assertEquals(1, ArfcnTable.lteBandOf(599));
		assertEquals(1805.0f, ArfcnTable.lteFrequencyOf(1200), 0.001f);
		assertEquals(1879.9f, ArfcnTable.lteFrequencyOf(1949), 0.001f);
		assertEquals(3, ArfcnTable.lteBandOf(1949));
		assertEquals(4, ArfcnTable.lteBandOf(1950));
		assertEquals(2689.9f, ArfcnTable.lteFrequencyOf(41589), 0.001f);
		assertEquals(41, ArfcnTable.lteBandOf(39650));
		assertEquals(2350.0f, ArfcnTable.lteFrequencyOf(39150), 0.001f);
		assertEquals(2110.0f, ArfcnTable.lteFrequencyOf(66436), 0.001f);
		assertEquals(66, ArfcnTable.lteBandOf(66436));
		// outside every band
		assertEquals(0, ArfcnTable.lteBandOf(Integer.MAX_VALUE));
		assertEquals(0.0f, ArfcnTable.lteFrequencyOf(10400), 0.001f);

		// NR (38.104): the three raster ranges, n78 inside n77, n79, n41, n28 and mmWave n258
		assertEquals(2999.995, ArfcnTable.nrFrequencyOf(599999), 0.0001);
		assertEquals(3000.0, ArfcnTable.nrFrequencyOf(600000), 0.0001);
		assertEquals(24250.08, ArfcnTable.nrFrequencyOf(2016667), 0.0001);
		assertEquals(78, ArfcnTable.nrBandOf(620000));
		assertEquals(78, ArfcnTable.nrBandOf(653333));
		assertEquals(77, ArfcnTable.nrBandOf(653334));
		assertEquals(79, ArfcnTable.nrBandOf(723334));
		assertEquals(41, ArfcnTable.nrBandOf(504990));
		assertEquals(28, ArfcnTable.nrBandOf(154810));
		assertEquals(258, ArfcnTable.nrBandOf(2016667));
		assertEquals(0, ArfcnTable.nrBandOf(Integer.MAX_VALUE));
	}
}
