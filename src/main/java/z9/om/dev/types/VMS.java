package z9.om.dev.types;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

/** A video server (VMS), reached at its address with the settings of its {@link VMSConfig}. */
@Entity
public class VMS extends Dev {
    /**
     * Starts set, so applyTo can write port, commType and key on a new VMS.
     */
    @Embedded private VMSConfig vmsConfig = new VMSConfig();

    /**
     * Every new VMS starts with devType VMS.
     */
    public VMS() { setDevType(DevType.VMS); }

    public VMSConfig getVmsConfig() { return vmsConfig; }
    public void setVmsConfig(VMSConfig vmsConfig) { this.vmsConfig = vmsConfig; }
}
