/*
 * Copies each FASTA record of each input file into its own new file under the output directory,
 * with one pool task per input file. Each task keeps one open writer, closing it when the next
 * header arrives and after the last line. The main thread waits until all tasks end.
 */
package org.welvonix.ampliseq.pgxanalysis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BacterialDesigns {

	/**
	 * Splits every FASTA file of the input directory into one file per record,
	 * placed in a subdirectory named after the record's genus.
	 */
	public static void main(String[] args) throws InterruptedException {
		File inputDir = new File(args.length > 0 ? args[0] : "/rhome/analyst/bacteria/ncbi/");
		final File outputDir = new File(args.length > 1 ? args[1] : "/rhome/analyst/bacteria/all");
		File[] allFiles = inputDir.listFiles();
		ExecutorService exec = Executors.newCachedThreadPool();
		for (final File file : allFiles) {
			exec.submit(new Runnable() {				
				@Override
				public void run() {
					FileWriter outputFileWriter = null;
					try {
						BufferedReader br = new BufferedReader(new FileReader(file));
						String line = br.readLine();
						// Reading stops at end of file or at the first empty line, so records
						// after a blank line are not copied.
						while (line != null && !line.isEmpty()) {
							if (line.startsWith(">")) {
								String[] tokens = line.split(" ");
								// The genus is the second space-separated word of the header; for
								// ">AB1 [Bacillus] cereus" the brackets are stripped, giving
								// "Bacillus".
								String genusName = tokens[1];
								if (genusName.startsWith("["))
									genusName = genusName.substring(1).replace("]", "");
								File genusDir = new File(outputDir + File.separator + genusName);
								if (!genusDir.exists()) {
									genusDir.mkdir();
								}
								// Example: ">AB1 x/y|z" becomes "AB1_x__y_z.fasta" after the
								// replacements and dropping the leading ">".
								String name = line.replace(" ", "_") + ".fasta";
								name = name.replace("|", "_");
								name = name.replace("/", "__");
								name = name.substring(1);
								if (outputFileWriter != null)
									outputFileWriter.close();
								File outputFile = new File(genusDir + File.separator + name);
								// An existing name ends this file's task: the exception is printed
								// and later records are not written.
								if (outputFile.exists()) {
									throw new Exception(outputFile + " already exists");
								}
								outputFileWriter = new FileWriter(outputFile);
								outputFileWriter.write(line + "\n");
							} else {
								// Sequence lines go to the writer opened for the most recent
								// header.
								outputFileWriter.write(line + "\n");
							}
							line = br.readLine();			
						}
						if (outputFileWriter != null)
							outputFileWriter.close();
						br.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// Shutdown lets submitted tasks finish, and awaitTermination blocks main until they all
		// do.
		exec.shutdown();
		exec.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
	}
}
