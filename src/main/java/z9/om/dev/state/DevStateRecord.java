package z9.om.dev.state;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/** The last known state of one aspect of a dev, kept by its unid (no foreign key). */
@Entity
public class DevStateRecord {
    @Id @GeneratedValue private Integer unid;
    /**
     * No foreign key, so deleting a dev leaves these rows; the tests check that the video driver
     * clears them.
     */
    private Integer devUnid;
    @Enumerated(EnumType.STRING) private DevAspect aspect;
    /**
     * The state as text, such as "ONLINE" for the COMM aspect.
     */
    private String state;

    public Integer getUnid() { return unid; }
    public Integer getDevUnid() { return devUnid; }
    public void setDevUnid(Integer devUnid) { this.devUnid = devUnid; }
    public DevAspect getAspect() { return aspect; }
    public void setAspect(DevAspect aspect) { this.aspect = aspect; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
}
