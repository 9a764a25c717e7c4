/* Working replacement for MaterialShowcaseView (not served): the outline around a hint's target. */
package uk.co.deanwild.materialshowcaseview.shape;

public interface Shape {
    int getHeight();
}
