# Stand-in for the plugin's CNV caller (its calling step, EM_CNV_v2.3.r), which no registry serves.
# PGx_CNV_v2.3.r sources this file. emCopyNumber fits, to the raw copy numbers x of one target over
# all barcodes, a Gaussian mixture with one component per copy number in states (fixed means,
# fitted weights, one shared sd that never drops below sdFloor) by EM. Each barcode is called as the
# component with the highest posterior, and that posterior in percent is its confidence.
emCopyNumber <- function(x, states = 0:6, sdFloor = 0.1, iterations = 100) {
	weights <- rep(1 / length(states), length(states))
	sdev <- 0.5
	for (i in seq_len(iterations)) {
		logDensity <- outer(x, states, dnorm, sd = sdev, log = TRUE) + rep(log(weights), each = length(x))
		posterior <- exp(logDensity - apply(logDensity, 1, max))
		posterior <- posterior / rowSums(posterior)
		weights <- colMeans(posterior)
		sdev <- max(sqrt(sum(posterior * outer(x, states, "-")^2) / length(x)), sdFloor)
	}
	list(cn = states[max.col(posterior, ties.method = "first")], confidence = 100 * apply(posterior, 1, max))
}
