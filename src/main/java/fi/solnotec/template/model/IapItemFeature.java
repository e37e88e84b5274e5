package fi.solnotec.template.model;

/**
 * Represents a single in-app purchase item for unlocking features.
 */
public interface IapItemFeature extends IapItem {

    /**
     * Get acid related to SKU.
     * Used to enable/lock features
     * @return Acid bound to item
     */
    Acid getIapItemAcid();

    /**
     * Set acid related to SKU.
     * Used to enable/lock features
     * @param acid ACID
     */
    void setIapItemAcid(Acid acid);

}
