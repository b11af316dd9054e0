/*
 * Embedded in the shared dev table, so these columns are null on rows of other dev types.
 */
package z9.om.dev.types;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/** How a VMS is reached; the password holds its API key. */
@Embeddable
public class VMSConfig {
    /**
     * Boxed and unchecked: applyTo copies the caller's port, null included, and the tests store
     * the stub's port.
     */
    private Integer port;
    @Enumerated(EnumType.STRING) private VMSCommType commType;
    private String password;

    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }
    public VMSCommType getCommType() { return commType; }
    public void setCommType(VMSCommType commType) { this.commType = commType; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
