package z9.db

import org.hibernate.Session
import z9.om.dev.Dev

object UniqueNameHelper {
    /** Appends " (2)", " (3)", … to the dev's name while another dev has that name. */
    fun ensureNameUnique_Dev(dev: Dev, session: Session) {
        val baseName = dev.name
        // n starts at 1 so that the first suffix is " (2)". For example, if "Cam" and "Cam (2)"
        // are both taken, the dev becomes "Cam (3)".
        var n = 1
        while ((session.createQuery("select count(*) from Dev d where d.name = :name and d.unid <> :unid")
                .setParameter("name", dev.name).setParameter("unid", dev.unid ?: -1).uniqueResult() as Long) > 0) {
            dev.name = "$baseName (${++n})"
        }
    }
}
