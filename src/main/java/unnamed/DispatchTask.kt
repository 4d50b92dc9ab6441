/*
 * Runs one of several job actions, chosen by the stage byte, as a suspend block that receives a
 * coroutine scope. Most stages call job.refresh(), collect one of the job's flows into an
 * ImportJobCollector, or start a load or reload on the job's loader. Any other stage builds two
 * combined flows from the job's flow group, loader, settings, session and events. It then feeds
 * both into a StateUpdateAction and collects the result.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext

class DispatchTask(
    val job: ImportJob,
    val stage: Byte
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Stages 0, 3, 4, 7 and 8 all lead to the same refresh, and any value outside 0 to 8,
        // including a negative byte, falls to the else branch.
        return when (stage.toInt()) {
            0 -> job.refresh()
            // The collector's second argument selects how it handles emissions, so stages 1 and 2
            // differ only in the flow collected and that selector.
            1 -> job.loader.state.collect(ImportJobCollector(job, 0))
            2 -> job.events.collect(ImportJobCollector(job, 1))
            3 -> job.refresh()
            4 -> job.refresh()
            5 -> {
                job.loader.load()
                // The result of load() is dropped, so this stage always yields Unit.
                Unit
            }
            6 -> {
                // withContext suspends this block until ReloadBlock finishes on the loader's own
                // dispatcher.
                withContext(job.loader.dispatcher, ReloadBlock(job.loader, null))
                Unit
            }
            7 -> job.refresh()
            8 -> job.refresh()
            else -> {
                val flows = job.flowGroup
                // A new ValueRef is made for each call, so the previous state is kept only for
                // this one collection.
                val previous = ValueRef()
                // The group's base flow is wrapped in a fresh MappedFlow on every call, not reused
                // directly.
                val baseFlow = MappedFlow(flows.baseFlow as MappedFlow, 8)
                val mergedFlow = flows.mergedFlow as CombinedFlow
                val loader = job.loader
                val loaderState = loader.state
                val loaderProgress = loader.progress
                val transform = CombineTransform(5, null)
                val header = CombinedFlow(
                    arrayOf<Flow<*>>(baseFlow, mergedFlow, loaderState, loaderProgress),
                    transform,
                    2
                )
                val details = ArrayCombinedFlow(
                    arrayOf<Flow<*>>(
                        job.settings.flow,
                        job.statusFlow,
                        job.session.state as StateFlow<*>,
                        job.events,
                        job.optionsFlow,
                        flows.firstFlow as MappedFlow,
                        flows.secondFlow as MappedFlow,
                        flows.thirdFlow as MappedFlow
                    ),
                    7
                )
                val update = StateUpdateAction(previous, job, null)
                val collector = ImportJobCollector(job, 2)
                // combine emits whenever either combined flow emits, once both have emitted at
                // least once, and each pair passes through update with the shared previous value.
                combine(header, details, update).collect(collector)
                Unit
            }
        }
    }
}
