package z9.db.devstatedelta

import z9.om.dev.state.DevAspect

/** A new state of one aspect of a dev, for [z9.db.DbFacade.changeDevAspectState]. */
abstract class DevStateDelta(val aspect: DevAspect, val state: Enum<*>)
