/*
 * Persists every kind of device in one table, where VMS adds its config columns, and each subclass
 * sets devType in its constructor, while a plain Dev keeps whatever devType the caller sets. Devs
 * form a tree through physicalParent, and JPA fills the inverse list physicalChildren only from
 * that column. Node, account and partition place the dev, and devConfig records the template and
 * authentication it was created with.
 */
package z9.om.dev;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import z9.om.Account;
import z9.om.Node;
import z9.om.Partition;

/** A device of the back end; its subclasses share one table. */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Dev {
    /**
     * Generated on first save; events and state records copy it as a plain integer, not a foreign
     * key.
     */
    @Id @GeneratedValue private Integer unid;
    /** A plain column that the drivers move themselves. */
    private Integer version;
    private String uuid;
    private String name;
    /**
     * Stored by constant name, as are devMod and devPlatform, so renaming a constant breaks
     * loading rows that hold the old name.
     */
    @Enumerated(EnumType.STRING) private DevType devType;
    /**
     * Nothing here keeps devPlatform equal to devMod's platform; a VMS from the VMS_Z9 template
     * gets devMod VMS_Z9 and devPlatform VIDEO_Z9, as its test checks.
     */
    @Enumerated(EnumType.STRING) private DevMod devMod;
    @Enumerated(EnumType.STRING) private DevPlatform devPlatform;
    private String externalId;
    /**
     * Boxed, so it can be null when unset, unlike autoSetName, which starts false.
     */
    private Boolean enabled;
    private boolean autoSetName;
    private String address;
    private Date created;
    private Date lastModified;
    /**
     * Lazy, so it may hold a proxy whose fields load only while its session is open.
     */
    @ManyToOne(fetch = FetchType.LAZY) private Dev physicalParent;
    /** No cascade: callers save and delete each dev themselves. */
    @OneToMany(mappedBy = "physicalParent") private List<Dev> physicalChildren = new ArrayList<>();
    @ManyToOne private Node node;
    @ManyToOne private Account account;
    @ManyToOne private Partition partition;
    /**
     * Created up front so that DevCreationTemplateParams.applyTo can write into it on a fresh dev
     * without a null check.
     */
    @Embedded private DevConfig devConfig = new DevConfig();

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }
    public Integer getVersion() { return version; }
    public void setVersion(Integer version) { this.version = version; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public DevType getDevType() { return devType; }
    public void setDevType(DevType devType) { this.devType = devType; }
    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public Boolean getEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
    public boolean isAutoSetName() { return autoSetName; }
    public void setAutoSetName(boolean autoSetName) { this.autoSetName = autoSetName; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public Date getCreated() { return created; }
    public void setCreated(Date created) { this.created = created; }
    public Date getLastModified() { return lastModified; }
    public void setLastModified(Date lastModified) { this.lastModified = lastModified; }
    public Dev getPhysicalParent() { return physicalParent; }
    /**
     * This side owns the link: setting it writes the parent column, while physicalChildren shows
     * the change only after a reload.
     */
    public void setPhysicalParent(Dev physicalParent) { this.physicalParent = physicalParent; }
    public List<Dev> getPhysicalChildren() { return physicalChildren; }
    public void setPhysicalChildren(List<Dev> physicalChildren) { this.physicalChildren = physicalChildren; }
    public Node getNode() { return node; }
    public void setNode(Node node) { this.node = node; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
    public Partition getPartition() { return partition; }
    public void setPartition(Partition partition) { this.partition = partition; }
    public DevConfig getDevConfig() { return devConfig; }
    public void setDevConfig(DevConfig devConfig) { this.devConfig = devConfig; }
}
