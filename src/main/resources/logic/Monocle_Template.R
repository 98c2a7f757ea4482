# Monocle 2 pseudotime analysis. Monocle.writeMonocleScript fills in the tokens and runs this with R.
# Input: the exported sample, one row per cell, a CellId column and one column of counts per gene.
# Output, into the output folder: Monocle_Analysis.csv, States_<runID>.csv, DOGS_Pseudotime_<runID>.csv
# and GeneSets_<runID>.csv. When no gene passes a filter the script stops and writes none of them.
suppressPackageStartupMessages(library(monocle))

sampleFile <- "SG_SAMPLE_DATA_PATH"
outputFolder <- "SG_OUTPUT_DIRECTORY_PATH"
runID <- "SG_RUNID"
meanExpressionFilter <- SG_MEAN_EXPRESSION_FILTER
numCellsExpressionFilter <- SG_NUM_CELLS_EXPRESSION_FILTER
qValThreshold <- SG_QVAL_THRESHOLD

# monocle's project2MST (used by orderCells) tests class(projection) != "matrix", which fails on R 4
# where a matrix has the classes "matrix" and "array". Its copy with !is.matrix(projection) replaces it.
project2MST <- monocle:::project2MST
body(project2MST) <- parse(text = sub('class(projection) != "matrix"', '!is.matrix(projection)',
                                      deparse(body(project2MST)), fixed = TRUE))
assignInNamespace("project2MST", project2MST, ns = "monocle")

# Select Genes: every column of the export but CellId; genes in rows, cells in columns.
sample <- read.csv(sampleFile, check.names = FALSE)
counts <- t(as.matrix(sample[, setdiff(colnames(sample), "CellId"), drop = FALSE]))
colnames(counts) <- paste0("cell_", seq_len(ncol(counts)))
cells <- new("AnnotatedDataFrame", data = data.frame(CellId = sample$CellId, row.names = colnames(counts)))
genes <- new("AnnotatedDataFrame", data = data.frame(gene_short_name = rownames(counts), row.names = rownames(counts)))
# A sparse matrix: with a dense one, estimateSizeFactors fails on R 4.2 ("the condition has length > 1").
cds <- newCellDataSet(as(counts, "sparseMatrix"), phenoData = cells, featureData = genes,
                      lowerDetectionLimit = 0.1, expressionFamily = negbinomial.size())

# Estimate Size Factors and Dispersions
cds <- estimateSizeFactors(cds)
cds <- estimateDispersions(cds)

# Expression Filter: genes with at least the mean expression, expressed in at least that many cells.
cds <- detectGenes(cds, min_expr = 0.1)
expressedGenes <- rownames(subset(fData(cds), num_cells_expressed >= numCellsExpressionFilter &
                                  Matrix::rowMeans(exprs(cds)) >= meanExpressionFilter))
if (length(expressedGenes) < 2) {
    stop("Fewer than two genes pass the expression filters (mean expression ", meanExpressionFilter,
         ", number of cells ", numCellsExpressionFilter, ")")
}

trajectory <- function(cds, orderingGenes) {
    cds <- setOrderingFilter(cds, orderingGenes)
    cds <- reduceDimension(cds, max_components = 2, reduction_method = "DDRTree")
    orderCells(cds)
}

# Find Top Genes: a first trajectory over all expressed genes; the genes that change along its
# pseudotime with a q value below the threshold order the cells.
cds <- trajectory(cds, expressedGenes)
pseudotimeTest <- differentialGeneTest(cds[expressedGenes, ], fullModelFormulaStr = "~sm.ns(Pseudotime)")
topGenes <- rownames(subset(pseudotimeTest, qval < qValThreshold))
if (length(topGenes) < 2) {
    stop("Fewer than two genes change with pseudotime below the q value threshold ", qValThreshold)
}

# Reduce dimensions and Order Cells in Pseudotime over the top genes.
cds <- trajectory(cds, topGenes)
states <- as.integer(as.character(pData(cds)$State))
components <- reducedDimS(cds)

analysis <- data.frame(components[1, ], components[2, ], pData(cds)$Pseudotime, states)
colnames(analysis) <- paste0("Monocle_", c("X", "Y", "Pseudotime", "State"), "_", runID)
write.csv(analysis, paste0(outputFolder, "Monocle_Analysis.csv"), row.names = FALSE, quote = FALSE)
write.csv(data.frame(x = max(states)), paste0(outputFolder, "States_", runID, ".csv"), row.names = FALSE, quote = FALSE)
write.csv(pseudotimeTest[order(pseudotimeTest$qval), c("gene_short_name", "status", "pval", "qval")],
          paste0(outputFolder, "DOGS_Pseudotime_", runID, ".csv"), row.names = FALSE, quote = FALSE)

# Each top gene goes to the state where its mean normalised expression is highest, by rising state.
normalised <- t(t(as.matrix(exprs(cds)[topGenes, , drop = FALSE])) / sizeFactors(cds))
stateOfGene <- apply(normalised, 1, function(expression) which.max(tapply(expression, states, mean)))
stateOfGene <- sort(unique(states))[stateOfGene]
geneSets <- data.frame(Gene = topGenes, State = stateOfGene)
write.csv(geneSets[order(geneSets$State), ], paste0(outputFolder, "GeneSets_", runID, ".csv"), row.names = FALSE, quote = FALSE)
