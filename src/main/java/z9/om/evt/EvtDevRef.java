/*
 * Copies a dev's unid, devType and name, so the owning row keeps them after the dev changes or is
 * deleted.
 */
package z9.om.evt;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

/** A reference to a dev by its unid, type and name. */
@Embeddable
public class EvtDevRef {
    /**
     * Renamed to devUnid so it does not clash with the owning entity's unid column; name becomes
     * devName in the same way.
     */
    @Column(name = "devUnid") private Integer unid;
    @Enumerated(EnumType.STRING) private DevType devType;
    @Column(name = "devName") private String name;

    public EvtDevRef() { }

    /**
     * Reads the dev's current values; a dev that is not yet saved gives a null unid.
     */
    public EvtDevRef(Dev dev) {
        unid = dev.getUnid();
        devType = dev.getDevType();
        name = dev.getName();
    }

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }
    public DevType getDevType() { return devType; }
    public void setDevType(DevType devType) { this.devType = devType; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
