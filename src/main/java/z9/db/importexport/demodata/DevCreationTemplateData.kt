package z9.db.importexport.demodata

import org.hibernate.Session
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.dev.Dev

/** What a creation template generates under a node, from the caller's params. */
abstract class DevCreationTemplateData(
    val nodeId: Long?, val language: String?, val devCreationTemplateParams: DevCreationTemplateParams
) {
    /**
     * Returns the entities unsaved; runTemplate saves them in list order.
     */
    @Throws(Exception::class)
    abstract fun generateData(session: Session, node: Node, parentDev: Dev?, account: Account?): DevCreationTemplateDataResult

    companion object {
        /**
         * Runs a template: the factory that the type's platform registers makes the params, [setUp]
         * puts the caller's values on them, and the entities that the template data generates under
         * the node and the params' physical parent are saved.
         */
        fun runTemplate(
            session: Session, type: DevCreationTemplateType, nodeId: Long, setUp: (DevCreationTemplateParams) -> Unit
        ): DevCreationTemplateDataResult {
            // The factory comes from the platform of the type's devMod. A type with no registered
            // factory is rejected.
            val factoryClass = type.devMod.platform.info.devCreationTemplateFactories[type]
                ?: throw IllegalArgumentException("No creation template for $type")
            // Factories need a no-arg constructor, and a new instance is made for every run.
            val factory = factoryClass.getDeclaredConstructor().newInstance()
            val params = factory.createDevCreationTemplateParams(type)
            // setUp runs before the template data is made, so the data sees the caller's values.
            setUp(params)
            // The language is always "en", and no data layouts are passed.
            val data = factory.createTemplateData(nodeId, "en", params, emptyList())
            // A physical parent that is not in the database gives a null parent dev and no
            // account.
            val parentDev = params.physicalParent?.let { session.get(Dev::class.java, it.unid) }
            val node = session.get(Node::class.java, nodeId.toInt()) ?: throw IllegalArgumentException("No node $nodeId")
            val result = data.generateData(session, node, parentDev, parentDev?.account)
            // The entities are saved into the caller's session; committing them is left to the
            // caller.
            result.entities.forEach { session.save(it) }
            return result
        }
    }
}
