/*
 * Parses a hotspots BED file in the constructor into a map keyed by rsId (column 4), which the
 * exporter then queries by rsId. Lookups of an unknown rsId give false or null. Parsing skips "#"
 * and "track" lines, stops at the end of the file or the first empty line, and fails on short
 * lines.
 */
package org.welvonix.ampliseq.genotypeDataExporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HotspotsParser 
{

	private Map<String, HotspotTarget> hotspots;
	
	public HotspotsParser(File inputHotspotsFile) throws Exception 
	{
		parseHotspotsFile(inputHotspotsFile);
	}
	
	public boolean containsHotspot(String rsID)
	{
		if(hotspots.containsKey(rsID))
			return true;
		
		return false;
	}
	
	public HotspotTarget getHotspotTarget(String rsID)
	{
		if(hotspots.containsKey(rsID))
			return hotspots.get(rsID);
		
		return null;
	}

	private void parseHotspotsFile(File inputBedFile) throws FileNotFoundException, IOException, Exception 
	{
		BufferedReader br = new BufferedReader(new FileReader(inputBedFile));
		
	    String line = br.readLine();
	    this.hotspots = new HashMap<String, HotspotTarget>();
		while(line != null && !line.isEmpty())
		{
			if(line.startsWith("#") || line.startsWith("track"))
			{
				line = br.readLine();
				continue;
			}
			
			String[] tokens = line.split("\t");
			// A line with fewer than 8 tab-separated columns closes the reader and aborts parsing
			// with an exception.
			if(tokens.length < 8)
			{
				br.close();
				throw new Exception("Invalid BED Region line found : " + line);
			}
			
			String chrName = tokens[0];
			int start = Integer.parseInt(tokens[1]);
			int end = Integer.parseInt(tokens[2]);
			
			HotspotTarget hotspot = new HotspotTarget(chrName, start, end);
			
			String rsId = tokens[3];
			hotspot.setRsId(rsId);
			
			// Column 7 is a semicolon list of KEY=VALUE pairs, and an empty REF, OBS or ANCHOR
			// value becomes "-". For example, "REF=A;OBS=G;SNPID=X1" sets ref A and obs G, and
			// maps G to X1.
			String[] attributes = tokens[6].split(";");
			String obsAllele = "";
			String assayId = null;
			String assayName = null;
			for(String attribute : attributes)
			{
				String[] keyValue = attribute.split("=");
				
				if(keyValue.length > 0)
				{
					if(keyValue[0].equals("REF"))
					{
						if(keyValue.length > 1)
							hotspot.setRefAllele(keyValue[1]);
						else
							hotspot.setRefAllele("-");
					}
					else if(keyValue[0].equals("OBS"))
					{
						obsAllele = "-";
						if(keyValue.length > 1)
							obsAllele = keyValue[1];
						
						hotspot.setObsAllele(obsAllele);
					}
					else if(keyValue[0].equals("ANCHOR"))
					{
						if(keyValue.length > 1)
							hotspot.setAnchorAllele(keyValue[1]);
						else
							hotspot.setAnchorAllele("-");
					}
					else if(keyValue[0].equals("SNPID"))
					{
						// SNPID and PGxTarget are keyed by the latest OBS seen earlier on the
						// line, or by "" if none has been seen yet.
						if(keyValue.length > 1)
						{
							assayId = keyValue[1];
							hotspot.setAssayId(keyValue[1], obsAllele);
						}
					}
					else if(keyValue[0].equals("PGxTarget"))
					{
						if(keyValue.length > 1)
						{
							assayName = keyValue[1];
							hotspot.setAssayName(keyValue[1], obsAllele);
							
						}
						
					}
				}
			}
			
			// Column 8 supplies the gene name.
			hotspot.setGeneName(tokens[7]);
			
			// For a repeated rsId, the stored target gains only this line's last OBS and its
			// SNPID/PGxTarget values; the new line's ref, anchor and gene are discarded. If the
			// line has no SNPID, null is stored for the allele.
			if(hotspots.containsKey(rsId))
			{
				HotspotTarget hs = hotspots.get(rsId);
				hs.setObsAllele(obsAllele);
				hs.setAssayId(assayId,obsAllele);
				hs.setAssayName(assayName,obsAllele);
				
				hotspots.put(rsId, hs);
			}
			else
			{
				hotspots.put(rsId, hotspot);
			}
			
			line = br.readLine();
		}
		
		br.close();
	}

	
		
}
