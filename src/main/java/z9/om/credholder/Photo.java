/*
 * Persists a holder's photo in its own row, with the image bytes embedded as a large-object
 * column.
 */
package z9.om.credholder;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Version;

/** A credHolder's photo; its version moves whenever it changes. */
@Entity
public class Photo {
    @Id @GeneratedValue private Integer unid;
    /**
     * Managed by JPA optimistic locking, so there is no setter, and an update made from a stale
     * copy fails.
     */
    @Version private Integer version;
    @Embedded private Image image = new Image();

    public Integer getUnid() { return unid; }
    public Integer getVersion() { return version; }
    public Image getImage() { return image; }
    public void setImage(Image image) { this.image = image; }
}
