/* Working replacement for MaterialShowcaseView (not served): a rectangle the size of the target; its height places the hint below it. */
package uk.co.deanwild.materialshowcaseview.shape;

public class RectangleShape implements Shape {
    private final int height;

    public RectangleShape(int width, int height) {
        // Width is ignored, unlike the library, which keeps it.
        this.height = height;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
