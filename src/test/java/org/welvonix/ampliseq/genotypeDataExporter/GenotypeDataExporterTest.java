/*
 * Tests the genotype export end to end. Each test writes a hotspot BED file, an optional barcode
 * list and per-barcode TSVC_variants.vcf files into a temporary folder, runs the exporter, and
 * reads its tab-separated outputs back line by line. The first test goes through main and checks
 * the per-barcode file, the combined export and the variant summary. The second calls the
 * constructor directly with multi-allelic and padded indel records. The write helper and the VCF
 * header are shared with the pipeline tests.
 */
package org.welvonix.ampliseq.genotypeDataExporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenotypeDataExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Declares one sample column, named S, after the fixed VCF columns, so each record in these
	 * tests supplies one sample value.
	 */
	public static final String VCF_HEADER = "##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS\n";

	public static File write(File file, String text) throws Exception {
		// Missing parent folders are created first because the VCFs live under per-barcode
		// subfolders that do not exist yet. Files.writeString then replaces any existing content,
		// which the parser test relies on when it rewrites its BED file.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	static List<String> lines(File file) throws Exception {
		return Files.readAllLines(file.toPath());
	}

	@Test
	public void exportsGenotypesAndSummaryPerBarcode() throws Exception {
		// rs2 has no PGxTarget, and its expected row repeats the SNPID in the first column. rs3
		// has an empty OBS, which makes it a deletion.
		File bed = write(tmp.newFile("hotspots.bed"), "track name=hotspots type=bedDetail\n"
				+ "chr22\t100\t101\trs1\t0\t+\tREF=C;OBS=T;SNPID=C_1_10;PGxTarget=CYP2D6*2\tCYP2D6\n"
				+ "chr22\t200\t201\trs2\t0\t+\tREF=G;OBS=A;SNPID=C_2_20\tCYP2D6\n"
				+ "chr10\t300\t301\trs3\t0\t+\tREF=T;OBS=;SNPID=C_3_30;PGxTarget=CYP2C19*3\tCYP2C19\n"
				+ "chr10\t400\t401\trs4\t0\t+\tREF=A;OBS=G;SNPID=C_4_40;PGxTarget=CYP2C19*17\tCYP2C19\n");
		File barcodes = write(tmp.newFile("barcodeList.txt"), "file_id IonXpress\nscore_mode 1\n"
				+ "barcode 1,IonXpress_001,CTAAGGTAAC,GAT,,none,10,0,\n"
				+ "barcode 2,IonXpress_002,TAAGGAGAAC,GAT,,none,10,0,\n"
				+ "barcode 3,IonXpress_003,AAGAGGATTC,GAT,,none,10,0,\n");
		File vcDir = tmp.newFolder("vc");
		// Positions are one more than the BED start, or the padding base before it for the rs3
		// deletion. The last record has no ID and is not in the BED, so it yields no row, yet the
		// summary counts five records.
		write(new File(vcDir, "IonXpress_001/TSVC_variants.vcf"), VCF_HEADER
				+ "chr22\t101\trs1\tC\tT\t50\tPASS\tHS\tGT:GQ\t0/1:99\n"
				+ "chr22\t201\trs2\tG\tA\t50\tPASS\tHS\tGT:GQ\t1/1:99\n"
				+ "chr10\t300\trs3\tAT\tA\t50\tPASS\tHS\tGT:GQ\t0/1:99\n"
				+ "chr10\t401\trs4\tA\tG\t50\tPASS\tHS\tGT:GQ\t./.:0\n"
				+ "chr10\t500\t.\tC\tG\t50\tPASS\tDP=5\tGT:GQ\t0/1:99\n");
		// Barcode 003 gets no VCF at all.
		write(new File(vcDir, "IonXpress_002/TSVC_variants.vcf"), VCF_HEADER
				+ "chr22\t101\trs1\tC\tT\t50\tPASS\tHS\tGT:GQ\t0/0:99\n");
		File out = tmp.newFolder("out");

		GenotypeDataExporter.main(new String[] { bed.getPath(), vcDir.getPath(), out.getPath(), barcodes.getPath() });

		// Trailing columns that every expected row in these tests shares.
		String tail = "\tFALSE\tUnknown\tN/A\tN/A";
		// The sample column joins the barcode name with itself because main gets no sample list.
		// The 0/1 deletion at rs3 prints as T/-, and the no-call keeps ./. unchanged.
		List<String> first = Arrays.asList(
				"CYP2D6*2\tC_1_10\tCYP2D6\trs1\tIonXpress_001_IonXpress_001\tC/T" + tail,
				"C_2_20\tC_2_20\tCYP2D6\trs2\tIonXpress_001_IonXpress_001\tA/A" + tail,
				"CYP2C19*3\tC_3_30\tCYP2C19\trs3\tIonXpress_001_IonXpress_001\tT/-" + tail,
				"CYP2C19*17\tC_4_40\tCYP2C19\trs4\tIonXpress_001_IonXpress_001\t./." + tail);
		List<String> perBarcode = lines(new File(out, "IonXpress_001_Genotypes_OA.txt"));
		assertEquals(first, perBarcode.subList(1, perBarcode.size()));

		List<String> combined = lines(new File(out, "Genotyper-data-export.txt"));
		// The combined rows are taken from after the line equal to the per-barcode header, so
		// anything above that header is skipped. They follow barcode order: 001's four rows, then
		// 002's one.
		List<String> rows = combined.subList(combined.indexOf(perBarcode.get(0)) + 1, combined.size());
		assertEquals(5, rows.size());
		assertEquals(first, rows.subList(0, 4));
		assertEquals("CYP2D6*2\tC_1_10\tCYP2D6\trs1\tIonXpress_002_IonXpress_002\tC/C" + tail, rows.get(4));

		List<String> summary = lines(new File(out, "VariantSummary.txt"));
		// Barcode 001 has 4 hotspot rows from 5 VCF records, and 002 has 1 from 1. The last column
		// is 1 only for 002, whose single call is 0/0.
		assertEquals(Arrays.asList("IonXpress_001\tIonXpress_001\t4\t5\t1\t0", "IonXpress_002\tIonXpress_002\t1\t1\t0\t1"),
				summary.subList(1, summary.size()));
		// A barcode listed without a VCF folder produces no per-barcode file.
		assertFalse(new File(out, "IonXpress_003_Genotypes_OA.txt").exists());
	}

	@Test
	public void trimsEachAlternateAgainstTheRecordRef() throws Exception {
		File bed = write(tmp.newFile("hotspots.bed"),
				"chr10\t300\t301\trs5\t0\t+\tREF=T;OBS=;SNPID=C_5_del\tCYP2C19\n"
				+ "chr10\t301\t301\trs5\t0\t+\tREF=;OBS=G;SNPID=C_5_ins\tCYP2C19\n"
				+ "chr22\t500\t503\trs9\t0\t+\tREF=AAG;OBS=;SNPID=C_9_del\tCYP2D6\n");
		File vcDir = tmp.newFolder("vc");
		write(new File(vcDir, "IonXpress_001/TSVC_variants.vcf"), VCF_HEADER
				+ "chr10\t300\trs5\tAT\tA,ATG\t50\tPASS\tHS\tGT:GQ\t1/2:99\n"
				+ "chr22\t499\trs9\tCAAG\tC\t50\tPASS\tHS\tGT:GQ\t0/1:99\n");
		File out = tmp.newFolder("out");

		// An explicit barcode list and a null final argument take the place of main's barcode
		// file. This BED has no track line.
		new GenotypeDataExporter(vcDir, out, bed, Arrays.asList("IonXpress_001"), null);

		String sample = "\tIonXpress_001_IonXpress_001\t";
		String tail = "\tFALSE\tUnknown\tN/A\tN/A";
		List<String> rows = lines(new File(out, "IonXpress_001_Genotypes_OA.txt"));
		// Both BED lines for rs5 get the same call. ALT A is trimmed against REF AT to a deleted
		// T, and ATG to an inserted G, so genotype 1/2 reads -/G. For rs9 the padding C is dropped
		// from CAAG, leaving AAG/- for 0/1.
		assertEquals(Arrays.asList("C_5_del\tC_5_del\tCYP2C19\trs5" + sample + "-/G" + tail,
				"C_5_ins\tC_5_ins\tCYP2C19\trs5" + sample + "-/G" + tail,
				"C_9_del\tC_9_del\tCYP2D6\trs9" + sample + "AAG/-" + tail), rows.subList(1, rows.size()));
	}
}
