/* Working replacement for MaterialShowcaseView (not served): a rectangle the size of the target. */
package uk.co.deanwild.materialshowcaseview.shape;

public class RectangleShape implements Shape {
    private final int width;
    private final int height;

    public RectangleShape(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
