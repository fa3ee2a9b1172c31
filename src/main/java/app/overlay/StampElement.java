/*
 * A Layer subtype created from SAX element attributes, adding no members of its own.
 */
package app.overlay;

import org.xml.sax.Attributes;

public class StampElement extends Layer {

     public StampElement(Attributes atts) {
     }
}
