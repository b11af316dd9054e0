/*
 * Persists one sync record keyed by plain values rather than relations: the dest fields name the
 * destination, the obj fields name the local object, and the remote fields hold the destination's
 * side. None of them is a foreign key, so a record outlives the object or destination it names.
 */
package z9.om.sync;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import z9.om.dev.DevPlatform;

/** What was last synced of one object to one destination, and what the destination answered. */
@Entity
public class SyncStateElement {
    @Id @GeneratedValue private Integer unid;
    /**
     * Enums here are stored by constant name, so renaming DEV, a DevPlatform or a SyncObjType
     * constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING) private SyncDestinationType destType;
    private String destId;
    private Integer destAccountId;
    @Enumerated(EnumType.STRING) private DevPlatform destPlatform;
    /**
     * Maps to an entity class, so objType.clazz with objUnid can locate the object: for example,
     * CRED_HOLDER with 5 gives the CredHolder whose unid is 5.
     */
    @Enumerated(EnumType.STRING) private SyncObjType objType;
    private Integer objUnid;
    private String objTag;
    private Integer objVersion;
    private String remoteTag;
    private String remoteExtra;

    public Integer getUnid() { return unid; }
    public SyncDestinationType getDestType() { return destType; }
    public void setDestType(SyncDestinationType destType) { this.destType = destType; }
    public String getDestId() { return destId; }
    public void setDestId(String destId) { this.destId = destId; }
    public Integer getDestAccountId() { return destAccountId; }
    public void setDestAccountId(Integer destAccountId) { this.destAccountId = destAccountId; }
    public DevPlatform getDestPlatform() { return destPlatform; }
    public void setDestPlatform(DevPlatform destPlatform) { this.destPlatform = destPlatform; }
    public SyncObjType getObjType() { return objType; }
    public void setObjType(SyncObjType objType) { this.objType = objType; }
    public Integer getObjUnid() { return objUnid; }
    public void setObjUnid(Integer objUnid) { this.objUnid = objUnid; }
    public String getObjTag() { return objTag; }
    public void setObjTag(String objTag) { this.objTag = objTag; }
    public Integer getObjVersion() { return objVersion; }
    public void setObjVersion(Integer objVersion) { this.objVersion = objVersion; }
    public String getRemoteTag() { return remoteTag; }
    public void setRemoteTag(String remoteTag) { this.remoteTag = remoteTag; }
    public String getRemoteExtra() { return remoteExtra; }
    public void setRemoteExtra(String remoteExtra) { this.remoteExtra = remoteExtra; }
}
