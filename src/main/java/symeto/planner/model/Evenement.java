/*
 * Item subtype for events: zero fixed duration, reported as an event, and clonable or built from
 * an XML element.
 */
package symeto.planner.model;

import symeto.planner.common.Debug;

import org.w3c.dom.Element;

public class Evenement extends Item {

    //constructeurs super de Item
    public Evenement(String nom, boolean isEssential) {
        super(nom, isEssential);
    }

    public Evenement(int uid, String nom, boolean isEssential) {
        super(uid, nom, isEssential);
    }

    @Override public int getFixedDuration() { return 0;}
    @Override public boolean isEvent() {return true;}
    @Override
    public Item cloneItem() {
        Evenement clone;
        try {
            clone = (Evenement) this.clone();
            // Object.clone copies fields shallowly, so cloneObjects is called to copy the held
            // objects; failure is logged and yields null.
            clone.cloneObjects(this);
        } catch (CloneNotSupportedException e) {
            Debug.error("Evenement CloneNotSupported !");
            clone = null;
        }
        return clone;
    }

    public static Evenement eventFromElement(Element itemElement) {
        // Starts from an unnamed, non-essential event whose fields are then filled from the
        // element.
        return (Evenement)Item.fillItemFromElement(itemElement, new Evenement(null,false));
    }

}/*class*/
