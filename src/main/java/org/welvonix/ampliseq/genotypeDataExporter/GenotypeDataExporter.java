/*
 * Turns per-barcode variant calls into genotype export tables for the hotspots listed in a BED
 * file. Both constructors do all the work: they build a HotspotsParser and then call
 * exportGenotypeData. For each barcode, exportGenotypeData reads
 * inputDir/<barcode>/TSVC_variants.vcf and passes it to exportGenotype. exportGenotype sends each
 * hotspot record to writeGenotype, which converts the genotype into allele calls and writes one
 * row per assay. The same rows go to a per-barcode file and to one combined file, and a summary
 * file of counts is written last.
 */
package org.welvonix.ampliseq.genotypeDataExporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GenotypeDataExporter 
{

	private HotspotsParser hotspotsParser;
	
	/**
	 * Arguments in order are hotspots BED, input directory, output directory and barcode list; a
	 * null mapping makes each sample name equal its barcode.
	 */
	public static void main(String[] args) throws Exception 
	{
		File hotspotsBedFile = new File(args[0]);
		File inputDir = new File(args[1]);
		File outputDir = new File(args[2]);
		File barcodesListFile = new File(args[3]);
		
		new GenotypeDataExporter(inputDir, outputDir, hotspotsBedFile, barcodesListFile, null);
	}
	
	
	/**
	 * Reads the barcode list until the end of the file or the first empty line. Only lines that
	 * start with "barcode" and contain a comma are used, and their second comma field is taken, so
	 * "barcode,B1,x" yields "B1".
	 */
	public GenotypeDataExporter(File inputDir, File outputDir, File hotspotsFile, File barcodesListFile, Map<String, String> barcodeToSampleMapping) throws Exception 
	{
		hotspotsParser = new HotspotsParser(hotspotsFile);
		
		BufferedReader br = new BufferedReader(new FileReader(barcodesListFile));
		String line = br.readLine();
		List<String> barcodeNames = new ArrayList<String>();
		while(line != null && !line.isEmpty())
		{
			if(line.startsWith("barcode") && line.contains(","))
				barcodeNames.add(line.split(",")[1]);
			line = br.readLine();
		}
		br.close();

		exportGenotypeData(barcodeNames, inputDir, outputDir, hotspotsFile, barcodeToSampleMapping);
	}
	
	
	/**
	 * Same export, but the caller supplies the barcode names directly instead of a list file.
	 */
	public GenotypeDataExporter(File inputDir, File outputDir, File hotspotsFile, List<String> barcodeNames, Map<String, String> barcodeToSampleMapping) throws Exception 
	{
		hotspotsParser = new HotspotsParser(hotspotsFile);
		exportGenotypeData(barcodeNames, inputDir, outputDir, hotspotsFile, barcodeToSampleMapping);
	}
	
	private void exportGenotypeData(List<String> barcodeNames, File inputDir, 
			File outputDir, File hotspotsFile, Map<String, String> barcodeToSampleMapping) throws Exception
	{
		hotspotsParser = new HotspotsParser(hotspotsFile);
		// The combined file is opened once and shared by every barcode; each row is prefixed with
		// "\n", so the file has no trailing newline.
		File output = new File(outputDir + File.separator + "Genotyper-data-export.txt");
		FileWriter fw = new FileWriter(output);
		
		//create header
		fw.write("# Exprted By : GUEST" + "\n\n" + "# Export Date :" + 
				new SimpleDateFormat("yyyy/MM/dd HH:mm:ss") .format(new Date()) + "\n\n");
		
		fw.write(
				"Assay Name" + "\t" +
				"Assay ID" + "\t" +
				"Gene Symbol" + "\t" +
				"NCBI SNP Reference" + "\t" +
				"Sample ID" + "\t" +
				"Call" + "\t" +
				"Manual" + "\t" +
				"Task" + "\t" +
				"Well" + "\t" +
				"Experiment Name"
				);
		
		List<String> summaryLines = new ArrayList<String>();
		for(String barcode : barcodeNames)
		{
			String sampleName = barcode;
			if(barcodeToSampleMapping != null && barcodeToSampleMapping.containsKey(barcode))
				sampleName = barcodeToSampleMapping.get(barcode);
			
			// Null names and names starting with "barcode" are skipped, so header-like entries
			// never produce output.
			if(barcode != null && !barcode.startsWith("barcode"))
			{
				File inputVCF = new File(inputDir + File.separator + 
							barcode + File.separator + "TSVC_variants.vcf");
				
				// A missing VCF only prints a warning, so that barcode gets no per-barcode file
				// and no summary row.
				if(!inputVCF.exists()) { System.out.println("WARN " + inputVCF + " does not exist"); continue; }
				File outputFile = new File(outputDir + File.separator + 
						barcode + "_Genotypes_OA.txt");
				
				String summary = exportGenotype(barcode, inputVCF, hotspotsParser, outputFile, fw, sampleName);
				// The summary string holds four tab-separated counts, which line up with the last
				// four columns of the summary header.
				summaryLines.add(barcode +"\t" + sampleName + "\t" + summary + "\n");
			}
		}
		
		fw.close();
		
		File summaryFile = new File(outputDir + File.separator + "VariantSummary.txt");
		FileWriter summaryWriter = new FileWriter(summaryFile);
		summaryWriter.write("Barcode" + "\t" + "Sample Name" + "\t" + "No of Hotspots" +
				"\t" + "Total Variants" + "\t" + " NoCall Variants "+ "\t" +
				" Ref Variants" + "\n");
		for(String line : summaryLines)
			summaryWriter.write(line);
		summaryWriter.close();
	}
	
	/**
	 * Writes the per-barcode file and returns "hotspots, total records, no-calls, hom-ref" as
	 * tab-separated counts. Reading stops at the end of the file or at the first empty line.
	 */
	private String exportGenotype(String barcode, File inputVCF, HotspotsParser hotspotsParser, File outputFile, FileWriter fw, 
												String sampleName) 
												throws IOException
	{
	
		FileWriter outputFW = new FileWriter(outputFile);
		
		outputFW.write(
				"Assay Name" + "\t" +
				"Assay ID" + "\t" +
				"Gene Symbol" + "\t" +
				"NCBI SNP Reference" + "\t" +
				"Sample ID" + "\t" +
				"Call" + "\t" +
				"Manual" + "\t" +
				"Task" + "\t" +
				"Well" + "\t" +
				"Experiment Name"
				);
		
		BufferedReader br = new BufferedReader(new FileReader(inputVCF));
		
		String line = br.readLine();
		
		int hsCount = 0;
		int totalCount = 0;
		int noCallCount = 0;
		int refCount = 0;
		
		while(line != null && !line.isEmpty())
		{
			// totalCount includes every data record, but only records containing "HS" anywhere in
			// the line are processed.
			if(!line.startsWith("#"))
				totalCount++;
			
			if(line.startsWith("#") || !line.contains("HS"))
			{
				line = br.readLine();
				continue;
			}
			
			hsCount++;
			String[] tokens = line.split("\t");
			
			// Takes the first of several semicolon-separated IDs as the hotspot key, so "rs1;rs2"
			// becomes "rs1".
			String rsId = tokens[2];
			if(rsId.contains(";"))
				rsId = rsId.split(";")[0];
			
			String refAllele = tokens[3];
			String[] obsAlleles = tokens[4].split(",");
			
			// GT is the first colon field of the first sample column.
			String genotype = tokens[9].split(":")[0];
			if(genotype.equals("./."))
				noCallCount++;
			if(genotype.equals("0/0"))
				refCount++;
			
			// Indels are rewritten as "-". For ref AT and alt ATGC, alt becomes GC and ref becomes
			// "-"; for ref CAAG and alt C, ref becomes AAG. Each alt is trimmed against the record's
			// ref, and writeGenotype receives the ref of the last indel.
			String[] normObsAlleles = new String[obsAlleles.length];
			for(int i=0; i<obsAlleles.length; i++)
			{
				String obsAllele = obsAlleles[i];				
				if(obsAllele.length() < tokens[3].length())
				{
					refAllele = tokens[3].substring(obsAllele.length());
					obsAllele = "-";
				}
				else if(obsAllele.length() > tokens[3].length())
				{
					obsAllele = obsAllele.substring(tokens[3].length());
					refAllele = "-";
				}
				normObsAlleles[i] = obsAllele;
			}
			
			String call = writeGenotype(barcode, hotspotsParser, fw, outputFW, rsId, refAllele, normObsAlleles, genotype, sampleName);
		
			// Also reports assays for alternate alleles that are not in the call, each carrying
			// the sample's call. For a no-call, "./." splits into "." and ".", so every alternate
			// allele with a known assay gets a row with call "./.".
			if(call.contains("/"))
			{
				String[] genotypeAlleles = call.split("/");
				
				for(String obsAllele : normObsAlleles)
				{
					if(!obsAllele.equalsIgnoreCase(genotypeAlleles[0]) && !obsAllele.equalsIgnoreCase(genotypeAlleles[1]))
					{
						String assayId = ".";
						String geneName = ".";
						String assayName = ".";
						if(hotspotsParser.containsHotspot(rsId))
						{
							assayId = hotspotsParser.getHotspotTarget(rsId).getAssayId(obsAllele);
							geneName = hotspotsParser.getHotspotTarget(rsId).getGeneName();
							assayName= hotspotsParser.getHotspotTarget(rsId).getAssayName(obsAllele);
						}
						
						// Without an assay name, the assay ID is used as the name.
						if(assayName == null)
							assayName = assayId;
						
						// No row is written if the rsId is not a known hotspot (ID stays "."), or
						// if the allele has no assay ID (null).
						if(assayId != null && !assayId.equals(".")) //write a line for this allele
						{
							String outputLine = 
									assayName + "\t" +
									assayId + "\t" +
									geneName  + "\t" +
									rsId  + "\t" +
									sampleName + "_" + barcode  + "\t" +
									call  + "\t" +
									"FALSE" + "\t" +
									"Unknown" + "\t" +
									"N/A" + "\t" +
									"N/A";
							outputFW.write("\n" + outputLine);
							fw.write("\n" + outputLine);
						}
					}
				}
			}
			
			
			line = br.readLine();
		}
		
		outputFW.close();
		br.close();
		
		return hsCount + "\t" + totalCount + "\t" +noCallCount + "\t" + refCount ;
	}
	
	/**
	 * Maps GT indexes to alleles: 0 means refAllele and n means obsAlleles[n-1]. With ref C, alts
	 * [A, G] and GT "0/2", the call is "C/G". Assay lookups are done only for non-reference
	 * alleles, and the method returns the call.
	 */
	private String writeGenotype(String barcode, HotspotsParser hotspotsParser, FileWriter fw, FileWriter outputFW, 
			String rsId, String refAllele, String[] obsAlleles, String genotype, String sampleName ) throws NumberFormatException, IOException
	{
		
		String assayId1 = ".";
		String assayId2 = ".";
		String geneName = ".";
		String assayName1 = ".";
		String assayName2 = ".";
		
		HotspotTarget hs = null;
		if(hotspotsParser.containsHotspot(rsId))
		{
			hs = hotspotsParser.getHotspotTarget(rsId);
			geneName = hs.getGeneName();
		}
		
		// A no-call writes nothing here and is returned unchanged.
		if(genotype.equals("./.")) //no-call
			return genotype;
	
		String[] g = genotype.split("/");
		
		int a1 = Integer.parseInt(g[0]);
		int a2 = Integer.parseInt(g[1]);
		
		String allele1 = null;
		String allele2 = null;
		
		if(a1 == 0)
			allele1 = refAllele;
		else
		{
			allele1 = obsAlleles[a1-1];
			if(hs != null) 
			{
				assayId1 = hs.getAssayId(allele1);
				assayName1 = hs.getAssayName(allele1);
			}
		}
		
		if(a2 == 0)
			allele2 = refAllele;
		else
		{
			allele2 = obsAlleles[a2-1];
			if(hs != null) 
			{	
				assayId2 = hs.getAssayId(allele2);
				assayName2 = hs.getAssayName(allele2);
			}
		}
		
		String call = allele1 + "/" + allele2;
		
		if(assayName1 == null)
			assayName1 = assayId1;
		if(assayName2 == null)
			assayName2 = assayId2;
		
		//write each allele
		if(assayId1 != null && !assayId1.equals("."))
		{
			String outputLine = 
					assayName1 + "\t" +
					assayId1 + "\t" +
					geneName  + "\t" +
					rsId  + "\t" +
					sampleName + "_" + barcode  + "\t" +
					call  + "\t" +
					"FALSE" + "\t" +
					"Unknown" + "\t" +
					"N/A" + "\t" +
					"N/A";
			outputFW.write("\n" + outputLine);
			fw.write("\n" + outputLine);
		}
		
		// A second row is written only when the assay IDs differ (ignoring case), so a "1/1" call
		// writes one row.
		if(assayId2 != null && !assayId2.equals(".") && !assayId2.equalsIgnoreCase(assayId1))
		{
			String outputLine = 
					assayName2 + "\t" +
					assayId2 + "\t" +
					geneName  + "\t" +
					rsId  + "\t" +
					sampleName + "_" + barcode  + "\t" +
					call  + "\t" +
					"FALSE" + "\t" +
					"Unknown" + "\t" +
					"N/A" + "\t" +
					"N/A";
			outputFW.write("\n" + outputLine);
			fw.write("\n" + outputLine);
		}
		
		return call;
	}
	
}
