/*
 * Embedded in the dev's row: which creation template produced the dev and how it authenticates,
 * both stored by enum name.
 */
package z9.om.dev;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import z9.om.api.DevCreationTemplateType;

/** How a dev was created and how it authenticates. */
@Embeddable
public class DevConfig {
    /**
     * Renaming a DevCreationTemplateType constant breaks loading rows that stored its old name.
     */
    @Enumerated(EnumType.STRING) private DevCreationTemplateType devCreationTemplateType;
    /**
     * Written by DevCreationTemplateParams.applyTo, which copies the caller's value even when it
     * is null.
     */
    @Enumerated(EnumType.STRING) private DevAuthenticationType authenticationType;

    public DevCreationTemplateType getDevCreationTemplateType() { return devCreationTemplateType; }
    public void setDevCreationTemplateType(DevCreationTemplateType devCreationTemplateType) { this.devCreationTemplateType = devCreationTemplateType; }
    public DevAuthenticationType getAuthenticationType() { return authenticationType; }
    public void setAuthenticationType(DevAuthenticationType authenticationType) { this.authenticationType = authenticationType; }
}
