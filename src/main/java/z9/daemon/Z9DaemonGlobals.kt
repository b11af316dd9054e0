package z9.daemon

import z9.config.DaemonConfig
import z9.db.DbFacade

/** What the daemon hands the drivers that it runs. */
class Z9DaemonGlobals(val daemonConfig: DaemonConfig, val dbFacade: DbFacade)
