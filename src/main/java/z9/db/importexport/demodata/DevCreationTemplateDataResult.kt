package z9.db.importexport.demodata

/** The entities that a template generated, still to be saved. */
class DevCreationTemplateDataResult(val entities: List<Any>)
