/*
 * Turns one in-memory batch into a sorted file: invoke sorts the records in place, writes them on
 * Dispatchers.IO through UriOperationContinuation, and returns the output file.
 */
package unnamed

import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Sorts one batch of records and writes it next to the source file as `<name>.batch<index>`.
 */
class IndexEntry(
    val records: ArrayList<Comparable<Any>>,
    val batchIndex: Int,
    val sourceFile: File,
    val importScope: ImportScope
) {

    /**
     * Sorting is skipped for fewer than two records, and an OutOfMemoryError during sorting is
     * rethrown as an IOException naming the batch.
     */
    suspend operator fun invoke(scope: CoroutineScope): File {
        try {
            if (records.size > 1) {
                records.sort()
            }
        } catch (oom: OutOfMemoryError) {
            throw IOException("Out of memory during sort (batch $batchIndex)", oom)
        }
        val out = File(sourceFile.parent, "${sourceFile.name}.batch$batchIndex")
        ContextSwitch.run(Dispatchers.IO, UriOperationContinuation(out, records, null, 7))
        return out
    }

}
