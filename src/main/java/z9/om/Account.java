/*
 * Entity with only a generated Integer key; devs and credHolders each reference one many-to-one.
 */
package z9.om;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Account {
    @Id @GeneratedValue private Integer unid;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }
}
