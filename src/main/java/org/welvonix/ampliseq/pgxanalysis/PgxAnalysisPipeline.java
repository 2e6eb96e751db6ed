/*
 * Post-processes one sequencing run to produce CYP2D6 copy-number and variant outputs, with all
 * the work done in the constructor. It creates four output subdirectories and reads the barcode
 * list and the optional sample-name map. It then runs, in this order: genotype export, CNV calling
 * through an R script, rewriting and tabulating the CNV VCFs, merging each barcode's
 * variant-caller VCF with its CNV VCF, and writing a summary. Each step reads files that an
 * earlier step wrote, so the order matters. External tools run through runExternalCommand, which
 * throws on a positive exit code and so stops every later step.
 */
package org.welvonix.ampliseq.pgxanalysis;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvonix.ampliseq.genotypeDataExporter.GenotypeDataExporter;

public class PgxAnalysisPipeline {

	/**
	 * Barcode-to-sample-name map, or null when no sample-names file was given; it is set in the
	 * constructor before the CNV steps that read it.
	 */
	private Map<String, String> barcodeToSampleMapping;

	/**
	 * Expects seven positional paths and an optional eighth sample-names file; with fewer than
	 * seven arguments the array access throws before anything runs.
	 */
	public static void main(String[] args) throws Exception {

		File hotspotsBedFile = new File(args[0]);
		File outputDir = new File(args[1]);
		File barcodesListFile = new File(args[2]);
		File analysisDir = new File(args[3]);
		File variantCallerDir = new File(args[4]);
		File coverageAnalysisDir = new File(args[5]);
		File binDir = new File(args[6]);

		File sampleNamesFile = null;
		if (args.length > 7) {
			sampleNamesFile = new File(args[7]);
		}

		// The argument order differs from the local names: variantCallerDir becomes inputDir and
		// coverageAnalysisDir becomes coverageOutDir.
		new PgxAnalysisPipeline(hotspotsBedFile, variantCallerDir, outputDir,
				barcodesListFile, analysisDir, binDir, coverageAnalysisDir,
				sampleNamesFile);

	}

	public PgxAnalysisPipeline(File hotspotsBedFile, File inputDir,
			File outputDir, File barcodesListFile, File analysisDir,
			File binDir, File coverageOutDir,File sampleNamesFile) throws Exception {
		// mkdir creates only the last path level, so outputDir must already exist; its false
		// result is ignored, and a failure only surfaces later when a file is written there.
		File genotypeExportOutputDir = new File(outputDir + File.separator
				+ "GenotypeExport");
		if (!genotypeExportOutputDir.exists()) {
			genotypeExportOutputDir.mkdir();
		}
		File cnvCallsOutputDir = new File(outputDir + File.separator
				+ "cnvCalls");
		if (!cnvCallsOutputDir.exists()) {
			cnvCallsOutputDir.mkdir();
		}

		File cnvExportOutputDir = new File(outputDir + File.separator + "cnvExports");
		if (!cnvExportOutputDir.exists()) {
			cnvExportOutputDir.mkdir();
		}

		File mergeVCFOutputDir = new File(outputDir + File.separator + "merged_VCFs");
		if (!mergeVCFOutputDir.exists()) {
			mergeVCFOutputDir.mkdir();
		}

		// These barcode names drive genotype export and VCF merging, while the CNV steps instead
		// derive barcodes from the file names that the R script writes.
		List<String> barcodeNames = getBarcodeNames(barcodesListFile);

		barcodeToSampleMapping = readSampleNamesFile (sampleNamesFile);

		//generate allelotyper call files
		new GenotypeDataExporter(inputDir, genotypeExportOutputDir,
				hotspotsBedFile,barcodeNames,barcodeToSampleMapping);

		//call CNVs
		callCNVs (coverageOutDir,cnvCallsOutputDir,binDir);

		// Must follow callCNVs, because it copies that step's VCFs into cnvExports; mergeVCFs
		// later looks for the copies there as <barcode>_CNV.vcf.
		rewriteCNVVCFs(cnvCallsOutputDir, cnvExportOutputDir);

		// Writes CYP2D6.txt, which createSummaryFile reads, so it must run before the summary.
		exportCNVs(cnvCallsOutputDir, cnvExportOutputDir);

		mergeVCFs (inputDir,cnvExportOutputDir,mergeVCFOutputDir,barcodeNames);

		//Create a summary file
		createSummaryFile (new File(genotypeExportOutputDir + File.separator + "VariantSummary.txt"),new File(cnvExportOutputDir + File.separator + "CYP2D6.txt"),outputDir);
	}

	/**
	 * Joins two tab tables on the barcode in column 0: variant rows are keyed with columns 2 to 5
	 * kept, then each CNV row is written as its columns 0 and 1, the variant columns, and its
	 * columns 2 to 5. A barcode absent from the variant file writes the text "null" in place of
	 * those columns. Both inputs skip their first line, stop at the first empty line, and no
	 * header is written.
	 */
	private void createSummaryFile(File variantsFile,File cnvsFile,File outputDir) throws Exception {
		File outputFile = new File(outputDir + File.separator + "summary.txt");
		Map<String,String> barcodesSummary = new HashMap<String, String>();

		BufferedReader br = new BufferedReader (new FileReader(variantsFile));
		String variantHeader = br.readLine();
		String variantLine = br.readLine();
		while (variantLine != null && !variantLine.isEmpty()) {
			String[] tokens = variantLine.split("\t");
			barcodesSummary.put(tokens[0], tokens[2] + "\t" + tokens[3] + "\t" + tokens[4] + "\t" + tokens[5]);
			variantLine = br.readLine();
		}
		br.close();

		FileWriter fw = new FileWriter(outputFile);

		br = new BufferedReader (new FileReader(cnvsFile));
		String cnvHeader = br.readLine();
		String cnvLine = br.readLine();
		while (cnvLine != null && !cnvLine.isEmpty()) {
			String[] tokens = cnvLine.split("\t");
			fw.write (tokens[0] + "\t" + tokens[1] + "\t" + barcodesSummary.get(tokens[0]) + "\t" + tokens[2] + "\t" + tokens[3] + "\t" + tokens[4]+ "\t" + tokens[5] + "\n");
			cnvLine = br.readLine();
		}
		br.close();
		fw.close();
	}

	/**
	 * Expects <inputDir>/<barcode>/TSVC_variants.vcf and <barcode>_CNV.vcf; a barcode missing
	 * either file is skipped without a message.
	 */
	private void mergeVCFs(File inputDir, File cnvExportOutputDir,
			File mergeVCFOutputDir, List<String> barcodeNames) throws Exception {

		for (String barcode:barcodeNames) {

			File variantCallerVCF = new File(inputDir + File.separator + barcode + File.separator + "TSVC_variants.vcf");
			File cnvVCF = new File(cnvExportOutputDir + File.separator + barcode + "_CNV.vcf");

			if (variantCallerVCF.exists() && cnvVCF.exists()) {
				mergeVCF (variantCallerVCF,cnvVCF,mergeVCFOutputDir,barcode);
			}

		}


	}

	/**
	 * Output order is: the variant file's ## lines, the CNV file's # lines, the variant body, the
	 * first CNV data line, then the rest of the CNV body; this unsorted file is then sorted,
	 * compressed and indexed.
	 */
	private void mergeVCF(File variantCallerVCF, File cnvVCF,
			File mergeVCFOutputDir,String barcode) throws Exception {

		File outputFile = new File (mergeVCFOutputDir + File.separator + barcode + "_merged.vcf");
		File sortedFile = new File (mergeVCFOutputDir + File.separator + barcode + "_merged_sorted.vcf");

		FileWriter fw = new FileWriter (outputFile);

		BufferedReader vbr = new BufferedReader (new FileReader (variantCallerVCF));
		BufferedReader cbr = new BufferedReader (new FileReader (cnvVCF));

		// mergeHeaders appends the first CNV data line, already consumed from cbr, after a "####"
		// marker; the split keeps it aside so it is written after the variant body. The variant
		// file's first non-## line (its #CHROM line) was consumed there and is not written, so the
		// #CHROM line comes from the CNV file.
		String[] tokens = mergeHeaders (vbr,cbr).split("####");
		String header = tokens[0];
		fw.write(header);

		String vline = vbr.readLine();
		while (vline != null && !vline.isEmpty()) {
			fw.write(vline + "\n");
			vline = vbr.readLine();
		}

		if (tokens.length > 1) {
			fw.write(tokens[1]);
		}

		String cline = cbr.readLine();
		while (cline != null && !cline.isEmpty()) {
			fw.write(cline + "\n");
			cline = cbr.readLine();
		}
		vbr.close();
		cbr.close();

		fw.close();

		// vcf-sort's stdout is captured into the sorted file; bgzip then replaces that file with a
		// .gz, which tabix needs, hence this order.
		runExternalCommand("vcf-sort -c " + outputFile,sortedFile);

		//Also compress and index them
		runExternalCommand("bgzip " + sortedFile,null);

		runExternalCommand("tabix -p vcf " + sortedFile + ".gz",null);


	}

	/**
	 * The variant loop stops at the first line not starting with "##" and drops it, while the CNV
	 * loop keeps every line starting with "#", including its #CHROM line.
	 */
	private String mergeHeaders(BufferedReader vbr, BufferedReader cbr) throws IOException {

		StringBuilder mergedHeader = new StringBuilder();


		String vline = vbr.readLine();
		while (vline != null && !vline.isEmpty() && vline.startsWith("##")) {
			mergedHeader.append (vline + "\n");
			vline = vbr.readLine();
		}

		String cline = cbr.readLine();
		while (cline != null && !cline.isEmpty() && cline.startsWith("#")) {
			mergedHeader.append (cline + "\n");
			cline = cbr.readLine();
		}

		// The line that ended the CNV loop is the first data line, marked so the caller can split
		// it off; it is null only for a CNV file with nothing after its header.
		if (cline != null) {
			mergedHeader.append ("####" + cline + "\n");
		}

		return mergedHeader.toString();
	}

	/**
	 * Parses "barcode:sample" lines, skips lines without a colon, and lets a later duplicate
	 * barcode overwrite an earlier one. Because of split(":"), "IonXpress_001:S1:x" maps to "S1".
	 * Reading stops at the first empty line.
	 */
	private Map<String, String> readSampleNamesFile(File sampleNamesFile) throws IOException {

		if (sampleNamesFile == null) {
			return null;
		}

		BufferedReader br  = new BufferedReader (new FileReader (sampleNamesFile));

		String line = br.readLine();

		Map<String,String> barcodeToSampleMap = new HashMap<String, String>();

		while (line != null && !line.isEmpty()) {

			if (line.contains(":")) {
				String[] tokens = line.split(":");
				if (tokens.length > 1) {
					barcodeToSampleMap.put (tokens[0], tokens[1]);
				}
			}
			line = br.readLine();
		}
		br.close();
		return barcodeToSampleMap;
	}

	/**
	 * Copies each .vcf under its own name, with the barcode taken from the first two underscore
	 * parts of the file name. For example, "IonXpress_001_CNV.vcf" gives "IonXpress_001", the same
	 * name mergeVCFs builds.
	 */
	private void rewriteCNVVCFs(File cnvCallsOutputDir,File cnvExportOutputDir) throws IOException {

		FileWriter fw = null;

		// listFiles returns null when the directory is missing, and the loop then throws.
		File[] allFiles = cnvCallsOutputDir.listFiles();

		for (File vcf:allFiles) {
			if (vcf.getName().endsWith(".vcf")) {

				fw = new FileWriter(new File (cnvExportOutputDir + File.separator + vcf.getName()));

				BufferedReader br = new BufferedReader(new FileReader (vcf));

				String line = br.readLine();

				String[] nameParts = vcf.getName().split("_");
				String barcodeName = nameParts[0] + "_" + nameParts[1];

				String sampleName = barcodeName;

				if (barcodeToSampleMapping != null && barcodeToSampleMapping.containsKey(barcodeName)) {
					sampleName = barcodeToSampleMapping.get(barcodeName);
				}

				while (line != null && !line.isEmpty()) {

					if (line.startsWith("#CHROM")) {
						// replace substitutes every occurrence of "Sample" in the header line, not
						// only the sample column.
						line = line.replace ("Sample", sampleName);
						fw.write(line + "\n");
					} else {
						fw.write(line + "\n");
					}
					line = br.readLine();
				} 
				br.close();

			}
			if (fw != null) {
				fw.close();
			}
		}
	}	


	/**
	 * For each VCF, PASS records with ID CYP2D6Exon9 or CYP2D6Gene set the ploidy and confidence;
	 * a record that is not PASS or not matched leaves NOCALL and "0", and the last matching record
	 * wins. It writes one row per file to CYP2D6.txt and to two per-assay files, then archives the
	 * per-assay files with tar.
	 */
	private void exportCNVs(File cnvCallsOutputDir, File cnvExportOutputDir) throws Exception {

		File[] allFiles = cnvCallsOutputDir.listFiles();

		String assayId1 ="CYP2D6_Cn";
		String assayId3 = "CYP2D6_exon9_Cn";

		String outputName1 = "CYP2D6_cn.txt";
		File outputFile1 = new File (cnvExportOutputDir + File.separator + outputName1);
		FileWriter output1 = new FileWriter (outputFile1);

		String outputName3 = "CYP2D6_exon9_cn.txt";
		File outputFile3 = new File (cnvExportOutputDir + File.separator + outputName3);
		FileWriter output3 = new FileWriter (outputFile3);

		String out1 = "CYP2D6.txt";

		FileWriter outputFW1 = new FileWriter(new File (cnvExportOutputDir + File.separator+out1));

		outputFW1.write ("Barcode\tSample\texon9CNV\tgeneLevelCNV\texon9CNVConfidence\tGeneLevelCNVConfidence\n");

		String header = "Analysis Software: PGxAnalysis Plugin v1.0.1\n" + "\nFile name: ";
		output1.write (header + outputName1 + "\n");
		output3.write (header + outputName3 + "\n");

		output1.write ("Sample Name\tTarget\tCN calculated\tCN Predicted\n");
		output3.write ("Sample Name\tTarget\tCN calculated\tCN Predicted\n");

		for (File file:allFiles) {

			String exon9Ploidy = "NOCALL";
			String genePloidy = "NOCALL";
			String exon9Confidence = "0";
			String geneConfidence = "0";

			// The match is on "vcf" without the dot, unlike rewriteCNVVCFs.
			if (file.getName().endsWith("vcf")) {

				BufferedReader br = new BufferedReader(new FileReader (file));

				String line = br.readLine();

				String[] nameParts = file.getName().split("_");
				String barcodeName = nameParts[0] + "_" + nameParts[1];

				String sampleName = barcodeName;
				if (barcodeToSampleMapping != null && barcodeToSampleMapping.containsKey(barcodeName)) {
					// The label here is "<sample>_<barcode>", e.g. "S1_IonXpress_001", while
					// rewriteCNVVCFs uses the sample name alone.
					sampleName = barcodeToSampleMapping.get(barcodeName) + "_" + barcodeName;
				}

				while (line != null && !line.isEmpty()) {

					if (!line.startsWith("#")) {
						String[] tokens = line.split("\t");

						// Ploidy is the third colon-separated field of the first sample column, so
						// each record needs at least ten columns.
						String genotype = tokens[9].split(":")[2];

						String[] subTokens = tokens[7].split(";");

						String confidence = "0";

						if (tokens[6].equalsIgnoreCase("PASS")) {
							for (String subToken:subTokens) {
								if (subToken.startsWith("CONFIDENCE")) {
									// Takes the text after the first "=", so "CONFIDENCE=0.97"
									// gives "0.97"; a later CONFIDENCE entry overwrites an earlier
									// one.
									confidence = (subToken.split("="))[1];									
								}
							}
							if (tokens[2].equalsIgnoreCase("CYP2D6Exon9")) {
								exon9Confidence = confidence;
								exon9Ploidy = genotype;
							} else if (tokens[2].equalsIgnoreCase("CYP2D6Gene")) {
								geneConfidence = confidence;
								genePloidy =  genotype;
							}
						}
					}

					line = br.readLine();

				}

				// The calculated and predicted copy-number columns both receive the same ploidy.
				output1.write (sampleName + "\t" + assayId1 + "\t" + genePloidy + "\t"+ genePloidy + "\n");
				output3.write (sampleName + "\t" + assayId3  + "\t" + exon9Ploidy + "\t"+ exon9Ploidy + "\n");
				outputFW1.write (barcodeName + "\t" + sampleName + "\t" + exon9Ploidy + "\t" + genePloidy + "\t" + exon9Confidence + "\t" + geneConfidence + "\n");

				br.close();

			}
		}

		outputFW1.close();
		output1.close();
		output3.close();

		File zipFile = new File (cnvExportOutputDir + File.separator + "CYP2D6_CNV_ALLELETYPER_INPUT.tar.gz");

		// tar receives absolute paths, and the archive keeps those paths, minus the leading slash,
		// as entry names.
		runExternalCommand ("tar -czvf " + zipFile +  " " + outputFile1 + " " + outputFile3,null);

	}


	private void callCNVs(File coverageOutDir, File cnvCallsOutputDir,File binDir) throws Exception {

		// The R script receives the coverage directory, the output directory and the path of a
		// second R script as separate arguments.
		runExternalCommand("Rscript " + binDir + File.separator + "PGx_CNV_v2.3.r " + coverageOutDir + " " + cnvCallsOutputDir + " " + binDir + File.separator + "EM_CNV_v2.3.r",null);
	}


	/**
	 * Reads a tab table after its header, mapping column 0 to an integer percent in column 3 as a
	 * fraction (45 becomes 0.45), split by "Diag" or "Surg" in column 2. Each subdirectory with
	 * CN_Segments.vcf is then matched by its name's underscore tokens 2 (key) and 3 (type). A key
	 * missing from its map makes the unboxing throw, and only a cellularity above zero runs
	 * somaticadjust.py.
	 */
	private void postProcessCNV(File cnvCallsOutputDir,File binDir, File targetBedFile) throws Exception {

		File inputFile = new File (cnvCallsOutputDir + File.separator + "BRE09-146.txt");
		Map<String,Float> diagSamples = new HashMap<String, Float>();
		Map<String,Float> surgSamples = new HashMap<String, Float>();

		//Set up cellularity map

		BufferedReader br = new BufferedReader(new FileReader (inputFile));

		String line = br.readLine();

		line = br.readLine();

		while (line != null && !line.isEmpty()) {
			String[] tokens = line.split("\t");

			float cellularity = Integer.parseInt(tokens[3])/100.0f;

			if (tokens[2].equalsIgnoreCase("Diag")) {
				diagSamples.put(tokens[0], cellularity);
			} else if (tokens[2].equalsIgnoreCase("Surg")) {
				surgSamples.put(tokens[0], cellularity);
			}

			line = br.readLine();

		}

		br.close();

		
		System.out.println (diagSamples.toString());
		System.out.println (surgSamples.toString());

		File[] dirs = cnvCallsOutputDir.listFiles();

		for (File f:dirs) {

			if (f.isDirectory()) {

				File cnvCalls = new File (f + File.separator + "CN_Segments.vcf");
				if (cnvCalls.exists()) {
					String baseName = f.getName();

					float tumorCellularity = 0;

					String[] tokens = baseName.split("_");

					if (tokens[3].equalsIgnoreCase("Diag")) {

						tumorCellularity = diagSamples.get(tokens[2]);

					} else if (tokens[3].equalsIgnoreCase("Surg")) {

						tumorCellularity = surgSamples.get(tokens[2]);

					} 

					if (tumorCellularity > 0) {
						File outputFile = new File (f + File.separator + "CN_Segments_adjusted.vcf");
						String cmd = "python " + binDir + "/somaticadjust.py -i " + cnvCalls +  " -o " + outputFile + " -c " + tumorCellularity + " -g f -t vcf -b " + binDir;
						runExternalCommand(cmd,null);
					}
				}
			}
		}
	}	

	/**
	 * Builds one wide table, with the header taken from the record IDs of the first qualifying
	 * directory and one row per directory with the copy numbers of records whose ID is not ".".
	 * Columns line up only if every file lists the same IDs in the same order.
	 */
	private void exportCNVs(File cnvOutputsDir) throws IOException {

		File[] dirs = cnvOutputsDir.listFiles();

		File outputFile = new File(cnvOutputsDir + File.separator + "output.txt");
		FileWriter outputFileWriter = new FileWriter (outputFile);

		int headerWritten = 0;

		for (File f:dirs){
			if (f.isDirectory()) {
				File cnvCalls = new File (f + File.separator + "CN_Segments_adjusted.vcf");
				if (cnvCalls.exists()) {
					String headerLine = "Sample";
					String outputLine = f.getName();

					BufferedReader br = new BufferedReader (new FileReader (cnvCalls));
					String line = br.readLine();

					while (line != null && !line.isEmpty()) {		

						if (!line.startsWith("#")) {
							String[] tokens = line.split("\t");

							if (!tokens[2].equalsIgnoreCase(".")) {
								if (headerWritten == 0) {
									headerLine = headerLine + "\t" + tokens[2];
								}
								// Copy number is the third colon field of the first sample column,
								// as in the CYP2D6 export.
								String cn = tokens[9].split(":")[2];

								outputLine = outputLine + "\t" + cn;
							}
						}
						line = br.readLine();

					}

					if (headerWritten==0) {
						outputFileWriter.write (headerLine + "\n");
						headerWritten++;
					}
					outputFileWriter.write(outputLine + "\n");

					br.close();
				}
			}
		}

		outputFileWriter.close();
	}	


	/**
	 * Same wide-table layout as exportCNVs(File), but it reads gene_cn.txt only in directories
	 * whose names contain "_Blood". It skips lines starting with "cn.target.gene", and it takes
	 * names from column 0 and values from column 3 for rows whose column 2 is not ".".
	 */
	private void exportCNVs1(File cnvOutputsDir) throws IOException {

		File[] dirs = cnvOutputsDir.listFiles();

		File outputFile = new File(cnvOutputsDir + File.separator + "output_blood");
		FileWriter outputFileWriter = new FileWriter (outputFile);

		int headerWritten = 0;

		for (File f:dirs){
			if (f.isDirectory()) {
				File cnvCalls = new File (f + File.separator + "gene_cn.txt");
				if (cnvCalls.exists() && f.getName().contains("_Blood")) {
					String headerLine = "Sample";
					String outputLine = f.getName();

					BufferedReader br = new BufferedReader (new FileReader (cnvCalls));
					String line = br.readLine();

					while (line != null && !line.isEmpty()) {		

						if (!line.startsWith("cn.target.gene")) {
							String[] tokens = line.split("\t");

							if (!tokens[2].equalsIgnoreCase(".")) {
								if (headerWritten == 0) {
									headerLine = headerLine + "\t" + tokens[0];
								}
								String cn = tokens[3];

								outputLine = outputLine + "\t" + cn;
							}
						}
						line = br.readLine();

					}

					if (headerWritten==0) {
						outputFileWriter.write (headerLine + "\n");
						headerWritten++;
					}
					outputFileWriter.write(outputLine + "\n");

					br.close();
				}
			}
		}

		outputFileWriter.close();
	}


	/**
	 * Runtime.exec splits the string on whitespace and uses no shell, so a path containing spaces
	 * becomes several arguments and redirection is not available. That is why stdout is copied
	 * here to the console and to the optional file.
	 */
	private void runExternalCommand(String cmd, File outputFile) throws Exception {

		Runtime rt = Runtime.getRuntime();
		Process pr = rt.exec(cmd);
		System.out.println(cmd);

		// Stderr is drained on its own thread, so that a child writing a lot to it is not left blocked
		// either, and is kept for the error message.
		ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
		Thread errorReader = new Thread(() -> {
			try {
				pr.getErrorStream().transferTo(errorOutput);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		errorReader.start();

		BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()));
		String line = input.readLine();

		FileWriter fw = null;
		if (outputFile!=null) {
			fw = new FileWriter (outputFile);
		}

		while (line!=null) {
			System.out.println(line);
			if (fw!=null) {
				fw.write(line + "\n");
			}
			line = input.readLine();
		}
		if (fw!=null) {
			fw.close();
		}
		input.close();

		// Waiting starts only after stdout reaches end of stream. Joining the stderr thread
		// guarantees errorOutput is complete before it goes into the exception message.
		int exitVal = pr.waitFor();
		errorReader.join();
		System.out.println("Exited with error code "+exitVal);
		if (exitVal > 0) {
			throw new RuntimeException (cmd + " Exited with error code " + exitVal + " ,message " + errorOutput);
		}

	}


	/**
	 * bamString and ploidyString are inserted as they are, so any spaces in them become separate
	 * arguments to createBaseline.py.
	 */
	private void createCNVBaseline(String bamString, String ploidyString,File targetBedFile, File coverageTilingOutputDir,
			File cnvBaselineOutputDir, File cnvFilesDir, File binDir,
			File referenceCBS) throws Exception {

		new File (cnvBaselineOutputDir + File.separator + "stdout.txt");
		new File (cnvBaselineOutputDir + File.separator + "stderr.txt");

		String cmd = "python " + binDir + "/createBaseline.py -P 0 -c " + bamString + " -g " + ploidyString + " -f " + targetBedFile + " -e Ampliseq -u " + binDir + " " + cnvBaselineOutputDir + " " + referenceCBS + " " + cnvBaselineOutputDir + " " + cnvFilesDir;
		runExternalCommand(cmd,null);
	}

	/**
	 * Runs cnvWorkflow.py once per BAM, into a subdirectory named after the BAM file. A directory
	 * that already exists is reused, since the mkdir result is ignored.
	 */
	private void callCNVs(File cnvBaselineOutputDir, List<File> bamFiles,
			File targetBedFile,File cnvFilesDir, File cnvCallsOutputDir, File binDir,
			File referenceCBS) throws Exception {

		File sdfitFile = new File (cnvFilesDir  + File.separator + "sd-AmpliSeq.tsv");

		int n = bamFiles.size();
		for (int i=0;i<n;i++){
			File bam = bamFiles.get(i);

			File outputDir = new File (cnvCallsOutputDir + File.separator + bam.getName());
			outputDir.mkdir();

			String cmd = "python " + binDir + "/cnvWorkflow.py -q 1 -P 0 -G 1 -B " + cnvBaselineOutputDir + " -f " + targetBedFile + " -t " + bam + " -e AmpliSeq -g Male -j Male -G 1 -d " + sdfitFile +  " -u " + binDir + " " + outputDir + " " + referenceCBS + " " + outputDir + " " + cnvFilesDir;
			runExternalCommand(cmd,null);

		}
	}

	/**
	 * Keeps the second comma field of lines starting with "barcode", so "barcode,IonXpress_001,x"
	 * yields "IonXpress_001". Reading stops at the first empty line.
	 */
	private List<String> getBarcodeNames(File barcodesListFile) throws Exception {

		BufferedReader br = new BufferedReader (new FileReader(barcodesListFile));

		String line = br.readLine();

		List<String> barcodeNames = new ArrayList<String>();
		while (line!=null && !line.isEmpty()) {
			if (line.startsWith("barcode") && line.contains(",")) {
				barcodeNames.add(line.split(",")[1]);
			}
			line = br.readLine();
		}

		br.close();

		return barcodeNames;
	}
}
