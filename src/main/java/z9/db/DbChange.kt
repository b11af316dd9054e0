package z9.db

/** One committed change of an entity: its class, what happened to it and its unid. */
data class DbChange(val clazz: Class<*>, val op: DbChangeOp, val unid: Int?)
