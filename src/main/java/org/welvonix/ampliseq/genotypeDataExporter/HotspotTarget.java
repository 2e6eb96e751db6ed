/*
 * Holds one hotspot from the BED file: its region, rsId, gene, reference and anchor alleles,
 * observed alleles, and per-allele assay IDs and names. The lists keep every value added, in
 * order; the maps keep only the last value for each allele. getAssayId and getAssayName return
 * null for an allele without an entry.
 */
package org.welvonix.ampliseq.genotypeDataExporter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class HotspotTarget 
{

	private String chrName;
	private int startPos;
	private int endPos;
	private String rsId;
	private String geneName;
	private LinkedList<String> assayId;
	private LinkedList<String> assayName;
	private String refAllele;
	private LinkedList<String> obsAlleles;
	private String anchorAllele;
	private HashMap<String, String> assayIdForAlleles;
	private HashMap<String, String> assayNameForAlleles;
	
	
	
	public String getChrName() {
		return chrName;
	}


	public void setChrName(String chrName) {
		this.chrName = chrName;
	}


	public int getStartPos() {
		return startPos;
	}


	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}


	public int getEndPos() {
		return endPos;
	}


	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}


	public String getRsId() {
		return rsId;
	}


	public void setRsId(String rsId) {
		this.rsId = rsId;
	}


	public String getGeneName() {
		return geneName;
	}


	public void setGeneName(String geneName) {
		this.geneName = geneName;
	}


	public List<String> getAssayId() {
		return assayId;
	}


	public List<String> getAssayName() {
		return assayName;
	}

	/**
	 * Appends to the list and maps the allele to the ID, so a repeated allele replaces its map
	 * entry while the list keeps both values.
	 */
	public void setAssayId(String assayId, String obsAllele) {
		this.assayId.add(assayId);
		this.assayIdForAlleles.put(obsAllele, assayId);
	}
	public void setAssayName(String assayName,String obsAllele) {
		this.assayName.add(assayName);
		this.assayNameForAlleles.put(obsAllele, assayName);
	}


	public String getRefAllele() {
		return refAllele;
	}


	public void setRefAllele(String refAllele) {
		this.refAllele = refAllele;
	}


	public List<String> getObsAllele() {
		return obsAlleles;
	}


	public void setObsAllele(String obsAllele) {
		this.obsAlleles.add(obsAllele);
	}

	public String getAnchorAllele() {
		return anchorAllele;
	}
	
	public void setAnchorAllele(String anchorAllele) {
		this.anchorAllele = anchorAllele;
	}
	
	
	/**
	 * Creates the collections so the setters can append at once; rsId, gene and alleles are set
	 * later by the parser.
	 */
	public HotspotTarget(String chrName, int start, int end) 
	{
		this.chrName = chrName;
		this.startPos = start;
		this.endPos = end;
		this.obsAlleles = new LinkedList<String>();
		this.assayId = new LinkedList<String>();
		this.assayName = new LinkedList<String>();
		this.assayIdForAlleles = new HashMap<String, String>();
		this.assayNameForAlleles = new HashMap<String, String>();
	}
	
	@Override
	public String toString() { return rsId; }
	
	public String getAssayName(String obsAllele)
	{
		if(assayNameForAlleles.containsKey(obsAllele))
			return assayNameForAlleles.get(obsAllele);
		return null;
	}
	
	public String getAssayId(String obsAllele)
	{
		if(assayIdForAlleles.containsKey(obsAllele))
			return assayIdForAlleles.get(obsAllele);
		return null;
	}
}
