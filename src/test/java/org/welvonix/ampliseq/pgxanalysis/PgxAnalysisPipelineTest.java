/*
 * Runs the whole PGx pipeline on small inputs: a hotspot BED, a barcode list, sample names,
 * per-barcode VCFs and amplicon coverage tables, plus a tool folder. The first test checks the
 * summary rows, the CYP2D6 copy-number table, the CNV VCF, the merged and indexed VCFs and the
 * gzip archive. The second checks that a failing R step surfaces its error text. Arguments to main
 * come in a fixed order, with the sample file last and left out in the second test.
 */
package org.welvonix.ampliseq.pgxanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.welvonix.ampliseq.genotypeDataExporter.GenotypeDataExporterTest.VCF_HEADER;
import static org.welvonix.ampliseq.genotypeDataExporter.GenotypeDataExporterTest.write;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PgxAnalysisPipelineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void callsCopyNumbersMergesVcfsAndSummarises() throws Exception {
		File bed = write(tmp.newFile("hotspots.bed"),
				"chr22\t100\t101\trs1\t0\t+\tREF=C;OBS=T;SNPID=C_1_10;PGxTarget=CYP2D6*2\tCYP2D6\n");
		File barcodes = write(tmp.newFile("barcodeList.txt"), "file_id IonXpress\n"
				+ "barcode 1,IonXpress_001,A,,,none,10,0,\nbarcode 2,IonXpress_002,C,,,none,10,0,\n"
				+ "barcode 3,IonXpress_003,G,,,none,10,0,\nbarcode 4,IonXpress_004,T,,,none,10,0,\n");
		// Only 001 and 002 get names, so the others keep the bare barcode in the summary.
		File samples = write(tmp.newFile("samples.txt"), "IonXpress_001:Patient1\nIonXpress_002:Patient2\n");
		File vcDir = tmp.newFolder("vc");
		File covDir = tmp.newFolder("cov");
		// For each barcode these give the CYP2D6 amplicon reads, the reference amplicon reads and
		// the genotype at rs1, with index i belonging to barcode i+1.
		String[] geneReads = { "200", "300", "400", null };
		String[] referenceReads = { "500", "500", "1000", "500" };
		String[] genotypes = { "0/1", "1/1", "0/0", "0/1" };
		// IonXpress_004 has no CYP2D6 amplicons, so its CNV VCF holds a header and no records.
		for (int i = 0; i < 4; i++) {
			String barcode = "IonXpress_00" + (i + 1);
			write(new File(vcDir, barcode + "/TSVC_variants.vcf"),
					VCF_HEADER + "chr22\t101\trs1\tC\tT\t50\tPASS\tHS\tGT:GQ\t" + genotypes[i] + ":99\n");
			// Each coverage table has an ALB row with the reference count. Barcodes with gene
			// reads also get a CYP2D6 row and an Exon9 row, which carries the reference count too.
			write(new File(covDir, barcode + "/" + barcode + "_rawlib.amplicon.cov.xls"),
					"contig_id\tcontig_srt\tcontig_end\tregion_id\tattributes\ttotal_reads\n"
					+ (geneReads[i] == null ? "" : "chr22\t42522500\t42522600\tCYP2D6_1\tGENE_ID=CYP2D6;Pool=1\t" + geneReads[i] + "\n"
					+ "chr22\t42522700\t42522800\tCYP2D6_Exon9_1\tGENE_ID=CYP2D6;Pool=1\t" + referenceReads[i] + "\n")
					+ "chr1\t1000\t1100\tREF_1\tGENE_ID=ALB;Pool=1\t" + referenceReads[i] + "\n");
		}
		File out = tmp.newFolder("out");

		// The tool folder is resolved from the working directory, so the test has to run from the
		// project root.
		PgxAnalysisPipeline.main(new String[] { bed.getPath(), out.getPath(), barcodes.getPath(),
				tmp.newFolder("analysis").getPath(), vcDir.getPath(), covDir.getPath(),
				new File("stubs/bin").getAbsolutePath(), samples.getPath() });

		// The rows are compared as sets, so their order is not checked. 001 and 003 share a
		// gene-to-reference ratio of 0.4 (200/500 and 400/1000) and the same 2 and 2 calls, while
		// 002's 300/500 gives 2 and 3. 004, which has no CYP2D6 rows, gets NOCALL and zeros. The
		// fourth count is 1 only for 003, whose call is 0/0.
		assertEquals(new HashSet<>(Arrays.asList(
				"IonXpress_001\tPatient1_IonXpress_001\t1\t1\t0\t0\t2\t2\t100.00\t100.00",
				"IonXpress_002\tPatient2_IonXpress_002\t1\t1\t0\t0\t2\t3\t100.00\t100.00",
				"IonXpress_003\tIonXpress_003\t1\t1\t0\t1\t2\t2\t100.00\t100.00",
				"IonXpress_004\tIonXpress_004\t1\t1\t0\t0\tNOCALL\tNOCALL\t0\t0")),
				new HashSet<>(Files.readAllLines(new File(out, "summary.txt").toPath())));
		List<String> cnvTable = Files.readAllLines(new File(out, "cnvExports/CYP2D6.txt").toPath());
		// Five lines for four barcodes, so there is one line besides the barcode rows.
		assertEquals(5, cnvTable.size());
		assertTrue(cnvTable.contains("IonXpress_002\tPatient2_IonXpress_002\t2\t3\t100.00\t100.00"));
		// The CNV VCF sample column takes the bare sample name, without the barcode suffix.
		assertTrue(Files.readAllLines(new File(out, "cnvExports/IonXpress_002_CNV.vcf").toPath())
				.contains("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tPatient2"));
		assertTrue(new File(out, "merged_VCFs/IonXpress_001_merged_sorted.vcf.gz").exists());
		assertTrue(new File(out, "merged_VCFs/IonXpress_001_merged_sorted.vcf.gz.tbi").exists());
		// 004 still gets a merged, indexed VCF even though its CNV VCF has no records.
		assertTrue(new File(out, "merged_VCFs/IonXpress_004_merged_sorted.vcf.gz.tbi").exists());
		byte[] tarGz = Files.readAllBytes(new File(out, "cnvExports/CYP2D6_CNV_ALLELETYPER_INPUT.tar.gz").toPath());
		// The first two bytes are the gzip magic number, which shows the archive is compressed.
		assertEquals(0x1f, tarGz[0] & 0xff);
		assertEquals(0x8b, tarGz[1] & 0xff);
	}

	/**
	 * The timeout fails the test if the run blocks while reading the caller's output instead of
	 * ending.
	 */
	@Test(timeout = 60000)
	public void reportsTheErrorOutputOfAFailingCaller() throws Exception {
		File bin = tmp.newFolder("bin");
		// More messages than a pipe holds, then an error.
		write(new File(bin, "PGx_CNV_v2.3.r"),
				"for (i in 1:3000) message('amplicon with low reads skipped')\nstop('no coverage tables found')\n");
		try {
			// The BED and barcode files are empty and no sample file is passed.
			PgxAnalysisPipeline.main(new String[] { tmp.newFile("hotspots.bed").getPath(), tmp.newFolder("out").getPath(),
					tmp.newFile("barcodeList.txt").getPath(), tmp.newFolder("analysis").getPath(),
					tmp.newFolder("vc").getPath(), tmp.newFolder("cov").getPath(), bin.getPath() });
			fail();
		} catch (RuntimeException e) {
			// The exception message has to carry the text from the script's stop() call.
			assertTrue(e.getMessage().contains("no coverage tables found"));
		}
	}
}
