/*
 * A fluent builder: each setter writes onto the one Evt made with the builder and returns the
 * builder, so calls chain.
 */
package z9.db

import java.math.BigDecimal
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.state.DevAspect
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtSubCode
import z9.om.evt.EvtVideoClipRef

/** Builds an [Evt]; [DbFacade.saveEvt] stamps and saves it. */
class EvtBuilder(code: EvtCode, subCode: EvtSubCode? = null) {
    private val evt = Evt()

    init {
        evt.evtCode = code
        evt.evtSubCode = subCode
    }

    fun dev(dev: Dev) = apply { evt.evtDevRef = EvtDevRef(dev) }
    fun data(data: String) = apply { evt.data = data }
    fun externalSubCodeText(text: String) = apply { evt.externalSubCodeText = text }
    fun devAspect(aspect: DevAspect) = apply { evt.devAspect = aspect }
    fun rawValue(value: BigDecimal) = apply { evt.rawValue = value }
    fun credHolder(credHolder: CredHolder) = apply { evt.credHolderUnid = credHolder.unid }
    fun evtVideoClipRef(ref: EvtVideoClipRef) = apply { evt.evtVideoClipRef = ref }

    /**
     * Hands back that same Evt, not a copy, so setters called after build still change it.
     */
    fun build(): Evt = evt
}
