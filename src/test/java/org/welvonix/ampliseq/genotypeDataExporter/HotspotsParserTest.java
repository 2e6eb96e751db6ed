/*
 * Checks how the hotspot BED parser merges lines that share an rsID, and that it rejects a line
 * with too few columns.
 */
package org.welvonix.ampliseq.genotypeDataExporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HotspotsParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void repeatedRsIdJoinsFirstRecordAndShortLineIsRefused() throws Exception {
		File bed = GenotypeDataExporterTest.write(tmp.newFile("hs.bed"),
				"chr1\t10\t11\trs9\t0\t+\tREF=A;OBS=G;SNPID=C_9_1;PGxTarget=T*1\tGENE1\n"
				+ "chr1\t10\t11\trs9\t0\t+\tREF=A;OBS=C;SNPID=C_9_2;PGxTarget=T*2\tGENE2\n");
		HotspotTarget target = new HotspotsParser(bed).getHotspotTarget("rs9");
		// Both OBS alleles are kept in line order, and assay ID and name are looked up per allele,
		// so for C they come from the second line. The gene name stays that of the first line.
		assertEquals(Arrays.asList("G", "C"), target.getObsAllele());
		assertEquals("C_9_2", target.getAssayId("C"));
		assertEquals("T*2", target.getAssayName("C"));
		assertEquals("GENE1", target.getGeneName());

		// Overwrites the same file with a line of seven columns, one short of the earlier lines
		// because the gene name is gone.
		GenotypeDataExporterTest.write(bed, "chr1\t10\t11\trs9\t0\t+\tREF=A;OBS=G\n");
		try {
			new HotspotsParser(bed);
			fail("a line of 7 columns was taken");
		} catch (Exception e) {
			// The caught message is passed to assertTrue so that a different error shows its own
			// text.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid BED Region line found"));
		}
	}
}
