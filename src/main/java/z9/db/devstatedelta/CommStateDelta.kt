package z9.db.devstatedelta

import z9.db.EvtBuilder
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect

/** A new comm state, and the event that tells of the change. */
class CommStateDelta(state: CommState, val evtBuilder: EvtBuilder) : DevStateDelta(DevAspect.COMM, state)
