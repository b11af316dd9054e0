/*
 * An activity change; DbFacade counts a missing record as INACTIVE.
 */
package z9.db.devstatedelta

import z9.om.dev.state.ActivityState
import z9.om.dev.state.DevAspect

class ActivityStateDelta(aspect: DevAspect, state: ActivityState) : DevStateDelta(aspect, state)
