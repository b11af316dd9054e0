package z9.db.importexport.demodata

import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout

/** Makes the params and the template data of a [DevCreationTemplateType]; a platform registers one per type. */
interface DevCreationTemplateDataFactory {
    /**
     * Called first; the caller fills in the returned params before calling createTemplateData.
     */
    fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams

    /**
     * nodeId may be null here, although runTemplate always passes one.
     */
    fun createTemplateData(
        nodeId: Long?, language: String, devCreationTemplateParams: DevCreationTemplateParams, dataLayouts: List<DataLayout>
    ): DevCreationTemplateData
}
