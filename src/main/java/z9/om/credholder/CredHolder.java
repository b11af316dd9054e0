/*
 * Persists a credential holder: uuid, name, account, and a photo row it owns.
 */
package z9.om.credholder;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import z9.om.Account;

/** A person who holds credentials. */
@Entity
public class CredHolder {
    /**
     * No setter: the key is generated on first save and is null before it.
     */
    @Id @GeneratedValue private Integer unid;
    private String uuid;
    private String name;
    @ManyToOne private Account account;
    /**
     * Cascade ALL saves and deletes the photo with the holder, and orphanRemoval deletes the old
     * Photo row when the photo is replaced or set to null.
     */
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true) private Photo photo;

    public Integer getUnid() { return unid; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
    public Photo getPhoto() { return photo; }
    public void setPhoto(Photo photo) { this.photo = photo; }
}
