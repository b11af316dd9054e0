/*
 * Persists one event: its code and subcode, the dev it concerns, the time, free-form data, the
 * aspect and raw value it reports, the credential holder, and a video clip. The dev is embedded as
 * a copy of its unid, type and name taken when the reference is built, so later renames leave old
 * events unchanged. The tests fetch events by code, ordered by unid.
 */
package z9.om.evt;

import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import z9.om.dev.state.DevAspect;

/** An event of the back end. Devs and the credHolder are kept by unid, so an event outlives them. */
@Entity
public class Evt {
    @Id @GeneratedValue private Integer unid;
    /**
     * Stored by constant name, like evtSubCode and devAspect.
     */
    @Enumerated(EnumType.STRING) private EvtCode evtCode;
    @Enumerated(EnumType.STRING) private EvtSubCode evtSubCode;
    /**
     * Its columns are devUnid, devType and devName, which keep clear of this entity's own unid
     * column.
     */
    @Embedded private EvtDevRef evtDevRef;
    private Date dbTime;
    private String data;
    private String externalSubCodeText;
    @Enumerated(EnumType.STRING) private DevAspect devAspect;
    private BigDecimal rawValue;
    /**
     * A plain integer, not a relation, so deleting the holder leaves this value in place.
     */
    private Integer credHolderUnid;
    /**
     * Both of its columns are null when no clip is set.
     */
    @Embedded private EvtVideoClipRef evtVideoClipRef;

    public Integer getUnid() { return unid; }
    public EvtCode getEvtCode() { return evtCode; }
    public void setEvtCode(EvtCode evtCode) { this.evtCode = evtCode; }
    public EvtSubCode getEvtSubCode() { return evtSubCode; }
    public void setEvtSubCode(EvtSubCode evtSubCode) { this.evtSubCode = evtSubCode; }
    public EvtDevRef getEvtDevRef() { return evtDevRef; }
    public void setEvtDevRef(EvtDevRef evtDevRef) { this.evtDevRef = evtDevRef; }
    public Date getDbTime() { return dbTime; }
    public void setDbTime(Date dbTime) { this.dbTime = dbTime; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getExternalSubCodeText() { return externalSubCodeText; }
    public void setExternalSubCodeText(String externalSubCodeText) { this.externalSubCodeText = externalSubCodeText; }
    public DevAspect getDevAspect() { return devAspect; }
    public void setDevAspect(DevAspect devAspect) { this.devAspect = devAspect; }
    public BigDecimal getRawValue() { return rawValue; }
    public void setRawValue(BigDecimal rawValue) { this.rawValue = rawValue; }
    public Integer getCredHolderUnid() { return credHolderUnid; }
    public void setCredHolderUnid(Integer credHolderUnid) { this.credHolderUnid = credHolderUnid; }
    public EvtVideoClipRef getEvtVideoClipRef() { return evtVideoClipRef; }
    public void setEvtVideoClipRef(EvtVideoClipRef evtVideoClipRef) { this.evtVideoClipRef = evtVideoClipRef; }
}
