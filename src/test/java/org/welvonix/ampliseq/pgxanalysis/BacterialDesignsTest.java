/*
 * Checks that splitting a multi-record FASTA file writes each record, with its header and sequence
 * lines unchanged, to its own file in a folder named after the genus. It also checks that a second
 * run leaves existing files alone.
 */
package org.welvonix.ampliseq.pgxanalysis;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BacterialDesignsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void splitsRecordsIntoGenusFoldersAndKeepsExistingFiles() throws Exception {
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		// The headers cover a plain genus as the second word, a bracketed genus and pipe
		// separators, and the sequences span several lines.
		Files.writeString(new File(in, "designs.fa").toPath(), ">id1 Bacillus a/b\nACGT\nTTGG\n"
				+ ">NZ_002.1 [Clostridium] difficile 630\nGGCC\nAATT\n"
				+ ">gi|12|ref Escherichia coli\nAAAA\n");

		BacterialDesigns.main(new String[] { in.getPath(), out.getPath() });

		// In the file name, spaces become underscores and the slash becomes two underscores.
		File bacillus = new File(out, "Bacillus/id1_Bacillus_a__b.fasta");
		assertEquals(Arrays.asList(">id1 Bacillus a/b", "ACGT", "TTGG"), Files.readAllLines(bacillus.toPath()));
		assertEquals(Arrays.asList(">NZ_002.1 [Clostridium] difficile 630", "GGCC", "AATT"),
				Files.readAllLines(new File(out, "Clostridium/NZ_002.1_[Clostridium]_difficile_630.fasta").toPath()));
		assertEquals(Arrays.asList(">gi|12|ref Escherichia coli", "AAAA"),
				Files.readAllLines(new File(out, "Escherichia/gi_12_ref_Escherichia_coli.fasta").toPath()));
		// Only the three genus folders appear at the top of the output.
		assertEquals(3, out.list().length);

		Files.writeString(bacillus.toPath(), "kept\n");
		BacterialDesigns.main(new String[] { in.getPath(), out.getPath() });
		// The rerun finds the file already present and does not rewrite it.
		assertEquals(List.of("kept"), Files.readAllLines(bacillus.toPath()));
	}
}
