# Stand-in for the plugin's CNV caller (PGx_CNV_v2.3.r), which no registry serves.
# Usage: Rscript PGx_CNV_v2.3.r <coverage analysis dir> <cnvCalls dir> <EM_CNV_v2.3.r>
# Reads <coverage analysis dir>/<barcode>/*.amplicon.cov.xls and writes <cnvCalls dir>/<barcode>_CNV.vcf
# with one record for the CYP2D6 gene and one for its exon 9, called by emCopyNumber.
args <- commandArgs(trailingOnly = TRUE)
if (length(args) != 3) stop("usage: Rscript PGx_CNV_v2.3.r <coverage analysis dir> <cnvCalls dir> <EM_CNV_v2.3.r>")
source(args[3])

tables <- list()
for (dir in list.dirs(args[1], recursive = FALSE)) {
	file <- list.files(dir, pattern = "\\.amplicon\\.cov\\.xls$", full.names = TRUE)
	if (length(file) == 0) next
	amplicons <- read.delim(file[1], stringsAsFactors = FALSE, quote = "")
	cyp2d6 <- grepl("(^|;)GENE_ID=CYP2D6(;|$)", amplicons$attributes)
	exon9 <- grepl("exon9", amplicons$region_id, ignore.case = TRUE)
	amplicons$target <- ifelse(!cyp2d6, "reference", ifelse(exon9, "CYP2D6Exon9", "CYP2D6Gene"))
	tables[[basename(dir)]] <- amplicons
}
if (length(tables) == 0) stop("no *.amplicon.cov.xls under ", args[1])

records <- list()
for (target in c("CYP2D6Gene", "CYP2D6Exon9")) {
	# A barcode without reference reads gets a ratio that is not finite and no call.
	ratio <- sapply(tables, function(t) sum(t$total_reads[t$target == target]) / sum(t$total_reads[t$target == "reference"]))
	rawCn <- 2 * ratio / median(ratio[is.finite(ratio)])
	called <- is.finite(rawCn)
	cn <- rep(".", length(tables))
	confidence <- rep(0, length(tables))
	if (any(called)) {
		fit <- emCopyNumber(rawCn[called])
		cn[called] <- fit$cn
		confidence[called] <- fit$confidence
	}
	for (i in seq_along(tables)) {
		barcode <- names(tables)[i]
		t <- tables[[barcode]]
		first <- which(t$target == target)[1]
		if (is.na(first)) next
		records[[barcode]] <- c(records[[barcode]], paste(t$contig_id[first], t$contig_srt[first], target,
			"N", "<CNV>", ".", if (called[i]) "PASS" else "NOCOV", sprintf("CONFIDENCE=%.2f", confidence[i]), "GT:GQ:CN",
			sprintf("./.:%d:%s", round(confidence[i]), cn[i]), sep = "\t"))
	}
}

header <- c("##fileformat=VCFv4.1",
	"##INFO=<ID=CONFIDENCE,Number=1,Type=Float,Description=\"Posterior probability of the copy number call, in percent\">",
	"##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">",
	"##FORMAT=<ID=GQ,Number=1,Type=Integer,Description=\"Confidence of the copy number call, rounded\">",
	"##FORMAT=<ID=CN,Number=1,Type=String,Description=\"Copy number\">",
	"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tSample")
for (barcode in names(tables))
	writeLines(c(header, records[[barcode]]), file.path(args[2], paste0(barcode, "_CNV.vcf")))
