package z9.om.evt;

import javax.persistence.Embeddable;

/** The video clip of an event on its VMS. */
@Embeddable
public class EvtVideoClipRef {
    /**
     * When both fields are null, the owning Evt reads back a null clip reference.
     */
    private String clipId;
    private String path;

    public String getClipId() { return clipId; }
    public void setClipId(String clipId) { this.clipId = clipId; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
}
