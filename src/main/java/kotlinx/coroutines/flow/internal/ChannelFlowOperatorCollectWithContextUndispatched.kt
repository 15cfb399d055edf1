@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.flow.FlowCollector

// Suspend block that hands the collector it is given to this operator.
internal fun <S, T> ChannelFlowOperator<S, T>.collectWithContextUndispatched(): suspend (FlowCollector<T>) -> Unit = {
    flowCollect(it)
}
